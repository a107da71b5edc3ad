package app.messaging;

import app.invocation.MethodCall;
import app.results.MethodResult;

/**
 * Stand-in for the Flutter engine's method channel: the app registers its handler on it, and the
 * engine delivers each call from the screens through invokeMethod and gets the answer in result.
 */
public final class MethodChannel {
    public final String name;
    private MethodHandler handler;

    public MethodChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodHandler handler) {
        this.handler = handler;
    }

    /**
     * Flutter's invokeMethod sends the call to the Dart side; this stub hands it straight to the
     * handler registered here, as if it were an incoming call.
     */
    public void invokeMethod(MethodCall call, MethodResult result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
