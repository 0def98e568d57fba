package remote;

/**
 * Stand-in for the handle of an object that lives in Google Play services' map engine (such as a
 * camera update). The engine is not rebuilt here: mapsinternal.MapHost makes these handles and
 * reads them back.
 */
public interface RemoteObject {
}
