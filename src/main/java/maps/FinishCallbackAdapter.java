/*
 * Adapts a MapProxy finish listener to the delegate's finish stub, calling onFinish each time the
 * delegate dispatches a finish.
 */
package maps;

import mapsinternal.FinishCallbackStub;

/**
 * Forwards finish events.
 */
final class FinishCallbackAdapter extends FinishCallbackStub {

    final MapProxy.OnFinishListener listener;

    FinishCallbackAdapter(MapProxy proxy, MapProxy.OnFinishListener listener) {
        this.listener = listener;
    }

    @Override
    public final void dispatchFinish() {
        this.listener.onFinish();
    }

}
