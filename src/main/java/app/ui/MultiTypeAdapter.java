/*
 * Adapts a list of self-binding items to an Android list. Every item builds its own row view, and
 * the adapter gives each distinct item class its own view type, so the list recycles rows only
 * between items of the same class.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple adapter which helps to build complex lists.
 * 
 * It will manage different view data types ensuring that there are the same
 * layouts in the same order.
 *
 */

public class MultiTypeAdapter extends BaseAdapter {
    /**
     * An entry that carries its data and knows how to make or refill its own row view.
     */
    public interface ListItem {
        Object getItem();
        View bindView(View convertView, ViewGroup viewGroup); 
    }
    
    private List<? extends ListItem> items;
    private Map<Class, Integer> viewTypes = new HashMap<Class, Integer>();
    private int viewTypeCount;
    
    public MultiTypeAdapter(List<? extends ListItem> items) {
        this.items = items;

        viewTypeCount = 0;
        // Numbers classes in order of first appearance: for [Header, Row, Row, Header], Header
        // gets 0, Row gets 1 and the count is 2.
        for (ListItem item : items) {
            Class itemClass = item.getClass();
            
            if (!viewTypes.containsKey(itemClass)) {
                viewTypes.put(itemClass, viewTypeCount);
                viewTypeCount++;
            }
        }
        
        // An empty list still reports one view type, since Android list views need a count of at
        // least one.
        if (viewTypeCount < 1) {
        	viewTypeCount = 1;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i).getItem();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        Integer type = viewTypes.get(items.get(position).getClass());
        
        return type;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        return items.get(i).bindView(convertView, viewGroup);
    }

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}
}
