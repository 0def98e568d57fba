package maps;

import androidx.annotation.RecentlyNonNull;

/**
 * Callback that receives a {@link MapDelegateHolder}.
 */
public interface PoiClickListener {
    /**
     * The argument wraps a delegate that its constructor guarantees is not null.
     */
    void onPoiClick(@RecentlyNonNull MapDelegateHolder poi);
}
