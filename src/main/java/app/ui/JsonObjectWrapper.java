/*
 * Gives typed, null-tolerant access to members of a Gson JsonObject. Each getter treats an absent
 * member, and in most getters a JSON null, as missing. A missing member yields 0, null, an empty
 * array, or the caller's default.
 */
package app.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonObjectWrapper {
	
	private JsonObject object;

	public JsonObjectWrapper(JsonObject object) {
		this.object = object;
	}

	/**
	 * A missing or JSON-null member gives 0, so a stored 0 cannot be told apart from an absent
	 * member.
	 */
	public double getDouble(String name) {
		JsonElement member = object.get(name);
		if (member == null || member.isJsonNull()) {
			return 0;
		}
		return member.getAsDouble();
	}

	public int getInt(String name) {
		JsonElement member = object.get(name);
		if (member == null || member.isJsonNull()) {
			return 0;
		}
		return member.getAsInt();
	}

	/**
	 * Returns null when missing; getArrayOrEmpty is the variant that lets callers loop without a
	 * check.
	 */
	public JsonArrayWrapper getArray(String name) {
		JsonElement member = object.get(name);
		if (member == null || member.isJsonNull()) {
			return null;
		}
		return new JsonArrayWrapper(member.getAsJsonArray());
	}

	public String getString(String name) {
		JsonElement member = object.get(name);
		if (member == null || member.isJsonNull()) {
			return null;
		}
		return member.getAsString();
	}
	
	public double getDouble(String name, double defaultValue) {
		JsonElement member = object.get(name);
		if (member == null || member.isJsonNull()) {
			return defaultValue;
		}
		return member.getAsDouble();
	}

	public int getInt(String name, int defaultValue) {
		JsonElement member = object.get(name);
		if (member == null || member.isJsonNull()) {
			return defaultValue;
		}
		return member.getAsInt();
	}

	/**
	 * The empty array is new and not attached to the object, so adding to it does not change the
	 * JSON.
	 */
	public JsonArrayWrapper getArrayOrEmpty(String name) {
		JsonElement member = object.get(name);
		if (member == null || member.isJsonNull()) {
			return new JsonArrayWrapper(new JsonArray());
		}
		return new JsonArrayWrapper(member.getAsJsonArray());
	}

	/**
	 * Unlike the other defaulted getters, only an absent member gives defaultValue; a JSON null
	 * member still goes to getAsString.
	 */
	public String getString(String name, String defaultValue) {
		JsonElement member = object.get(name);
		if (member == null) {
			return defaultValue;
		}
		return member.getAsString();
	}

}
