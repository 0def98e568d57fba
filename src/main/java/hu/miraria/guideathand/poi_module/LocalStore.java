/*
 * A string key-value store exposed to WebView JavaScript and backed by the PersistentStore entry
 * "localStore". It is loaded once in the constructor and written back whole after every set or
 * remove.
 */
package hu.miraria.guideathand.poi_module;

import android.webkit.JavascriptInterface;

import app.settings.PersistentStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.util.HashMap;

public class LocalStore {
	
	/**
	 * Starts empty and is replaced by the stored map if one exists; reads never touch storage.
	 */
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	private PersistentStore storage;

	public LocalStore(GuideAtHandApplication application) {
		storage = application.getRegistrableSingleton(PersistentStore.class);
		
		if (storage.contains("localStore")) {
			hashMap = (HashMap) storage.get("localStore");
		}
	}
	
	@JavascriptInterface
	public String getItem(String key) {
		// Returns null for a key that was never set or has been removed.
		return hashMap.get(key);
	}

	@JavascriptInterface
	public void removeItem(String key) {
		hashMap.remove(key);
		storage.put("localStore", hashMap);
	}

	@JavascriptInterface
	public void setItem(String key, String value) {
		hashMap.put(key, value);
		storage.put("localStore", hashMap);
	}
	
}
