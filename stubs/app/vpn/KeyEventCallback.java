package app.vpn;

/**
 * Stand-in for the Flutter engine's key-event callback: told whether the screens handled a key.
 */
public interface KeyEventCallback {
    void handle(boolean handled);
}
