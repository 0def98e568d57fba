/*
 * Holds a HolderDelegate, which PoiClickListener receives; a null delegate fails construction with
 * a NullPointerException whose message is "delegate".
 */
package maps;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

import mapsinternal.HolderDelegate;

public class MapDelegateHolder {

    private final HolderDelegate delegate;

    public MapDelegateHolder(@RecentlyNonNull HolderDelegate delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
    }
}
