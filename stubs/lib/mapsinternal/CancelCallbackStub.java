package mapsinternal;

/**
 * Stand-in for the map engine's cancel callback (Google Play services, not rebuilt here): the
 * engine calls dispatchCancel when a camera move is cancelled.
 */
public abstract class CancelCallbackStub {

    public abstract void dispatchCancel();
}
