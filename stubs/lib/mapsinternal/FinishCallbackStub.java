package mapsinternal;

/**
 * Stand-in for the map engine's finish callback (Google Play services, not rebuilt here): the
 * engine calls dispatchFinish when a camera move has finished.
 */
public abstract class FinishCallbackStub {

    public abstract void dispatchFinish();
}
