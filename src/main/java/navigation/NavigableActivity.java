package navigation;

/**
 * A screen with its own Back behaviour (the header's back button and the Back key call it).
 */
public interface NavigableActivity {

	void goBack();
}
