package bea.jolt;

/**
 * What a handler tells the session it serves when its connection drops.
 */
abstract class SessionState {
    abstract void disconnected();
}
