package mapsinternal;

/**
 * Stand-in for the map engine's handle that maps.MapDelegateHolder wraps (Google Play services,
 * not rebuilt here). The code calls nothing on it.
 */
public interface HolderDelegate {
}
