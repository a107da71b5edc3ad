package app.invocation;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call (the engine is not in this repository): the
 * method name and its arguments, a map or null, as the engine decodes them.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Any argument that is not a Map gives null in this stub, unlike Flutter, which reads a
        // JSONObject argument and throws ClassCastException for other types.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
