/*
 * Adapts a MapProxy cancel listener to the delegate's cancel stub, calling onCancel each time the
 * delegate dispatches a cancel.
 */
package maps;

import mapsinternal.CancelCallbackStub;

/**
 * forwards cancel events.
 */
final class CancelCallbackAdapter extends CancelCallbackStub {

    final MapProxy.OnCancelListener listener;

    CancelCallbackAdapter(MapProxy proxy, MapProxy.OnCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public final void dispatchCancel() {
        this.listener.onCancel();
    }
}
