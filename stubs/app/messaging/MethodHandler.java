package app.messaging;

import app.invocation.MethodCall;
import app.results.MethodResult;

/**
 * Stand-in for the Flutter engine's method-call handler interface.
 */
public interface MethodHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
