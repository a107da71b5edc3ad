package app.results;

/**
 * Stand-in for the Flutter engine's method-call result: the one answer a call gets.
 */
public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
