package app.messaging;

/**
 * Stand-in for the Flutter engine's key-event reply handler interface.
 */
public interface ReplyHandler {
    void onKeyEventReply(Object reply);
}
