/*
 * Gives index-based typed access to a Gson JsonArray, wrapping nested objects in
 * JsonObjectWrapper.
 */
package app.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

public class JsonArrayWrapper {
	
	private JsonArray items;
	
	public JsonArrayWrapper(JsonArray items) {
		this.items = items;
	}

	/**
	 * Throws if idx is out of range or the element is not numeric.
	 */
	public Integer getInt(int idx) {
		return items.get(idx).getAsInt();
	}

	public JsonObjectWrapper getObject(int idx) {
		return new JsonObjectWrapper(items.get(idx).getAsJsonObject());
	}

	public String getString(int idx) {
		return items.get(idx).getAsString();
	}

	public int size() {
		return items.size();
	}

	/**
	 * Appends to the wrapped array itself, so every holder of that JsonArray sees the new element.
	 */
	public void add(String href) {
		items.add(new JsonPrimitive(href));
	}

}
