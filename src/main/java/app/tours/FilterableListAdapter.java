/*
 * Adds to a list adapter a way to narrow its rows by a text hint.
 */
package app.tours;

import android.widget.ListAdapter;

public interface FilterableListAdapter extends ListAdapter {
    public void filter(String hint);
}
