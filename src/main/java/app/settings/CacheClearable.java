package app.settings;

/**
 * A singleton registered with the Application; clear() drops what it holds when the app frees it.
 */
public interface CacheClearable {

	void clear();
}
