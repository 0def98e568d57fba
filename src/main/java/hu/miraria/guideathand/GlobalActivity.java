/*
 * Start screen that shows the available regions as a horizontal gallery of cards. Each card lists
 * its object sets, and a set opens GlobalDescriptionActivity. The data comes from the decrypted
 * "objectsets.gh" JSON. GalleryAdapter builds one card per top-level entry and hands that entry's
 * "objectsets" array to ObjectSetListAdapter for the list inside the card. A language picker
 * changes LocalizedStrings and refreshes the cards. A delete button removes downloaded content
 * together with its PersistentStore flags and walk locks. Static fields keep the gallery position
 * and the one-time last-region redirect across instances of this activity.
 */
package hu.miraria.guideathand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.settings.AppSettings;
import app.settings.PersistentStore;
import app.ui.BitmapUtils;
import app.ui.FileUtil;
import app.ui.ResourceDecryptor;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.views.GAHGallery;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.infoathand_csit.R;
import localization.Language;
import localization.LocalizedStrings;
import images.CachedBitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalActivity extends GAHActivity {
	
	/**
	 * Static, so a later instance of the activity can restore the card that was last selected; -1
	 * means nothing to restore.
	 */
	private static int selectedPosition = -1;
	
	/**
	 * Static; the gallery is built only while this is false.
	 */
	private static boolean layoutShown = false;
	
	/**
	 * Static; the redirect to the last opened region is tried at most once per process, so
	 * returning to this screen later shows the gallery.
	 */
	private static boolean checkedLastRegion = false;
	
	/**
	 * Rounded cover bitmaps, keyed by file path, so that recycled list rows do not decode the same
	 * file again; cleared in onDestroy.
	 */
	private Map<String, CachedBitmap> imageCache = new HashMap<String, CachedBitmap>();
	
	private float density;
	
	/**
	 * Looks up json[key] as a map from language code to text. It tries, in order, the current UI
	 * language, the object's "prefered_language" and then "en", and returns "" if none is found or
	 * on any error. For example, with UI language "hu", prefered_language "de" and name
	 * {"de":"X","en":"Y"}, the result is "X". An empty result marks the padding rows in
	 * ObjectSetListAdapter.
	 */
	public static String getTranslation(JSONObject json, String key) {
		try {
			final LocalizedStrings localizedStrings =
				GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
			final JSONObject translations = json.optJSONObject(key);
			if (translations == null) {
				return "";
			}
			String retVal = translations.optString(localizedStrings.getLanguageCode(), (String) null);
			if (retVal != null) {
				return retVal;
			}
			retVal = translations.optString(json.optString("prefered_language", (String) null), (String) null);
			if (retVal != null) {
				return retVal;
			}
			return translations.optString("en", "");
		} catch (final Exception e) {
			Log.e("GlobalActivity", "getTrans error", e);
			return "";
		}
	}
	
	/**
	 * Memoizes by path: it decodes the file, rounds its corners through BitmapUtils and caches the
	 * result.
	 */
	private CachedBitmap loadImage(String key) {
		CachedBitmap retVal = imageCache.get(key);
		if (retVal != null) {
			return retVal;
		}
		retVal = new CachedBitmap(BitmapUtils.makeRoundedBitmap(
			BitmapFactory.decodeFile(key), true));
		imageCache.put(key, retVal);
		return retVal;
	}
	
	@Override
	public void goBack() {
		// Back first closes an open language list and only leaves the screen when the list is
		// already hidden.
		if (findViewById(R.id.global_langs).getVisibility() ==
			View.VISIBLE) {
			findViewById(R.id.global_langs).setVisibility(View.GONE);
			return;
		}
		super.goBack();
		// On exit cleanup
		((GuideAtHandApplication)getApplication()).free();
	}
	
	@Override
	public void onStartedDeferred() {
		if (!checkedLastRegion) {
			checkedLastRegion = true;
			final PersistentStore persistentStore =
				GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
			if (persistentStore.contains("last_region")) {
				// last_region is an underscore-joined string. The delete handler compares its
				// first part with an object set id; both parts are passed to startDownload, and
				// this activity finishes, so the user resumes the last region directly.
				final String[] ids = ((String)persistentStore.get("last_region")).split("_");
				GlobalDescriptionActivity.startDownload(this, ids[0], ids[1]);
				finish();
				return;
			}
		}
		if (!layoutShown) {
			setContentView(R.layout.global);
			density =
				getResources().getDisplayMetrics().density;
			try {
				// The object set file is stored encrypted and is decrypted to a string before JSON
				// parsing. A failure here is logged and leaves the layout without gallery content.
				final JSONArray sets =
					new JSONObject(ResourceDecryptor.decryptToString(
						new FileInputStream(AppSettings.resolveFile("objectsets.gh"))
					)).getJSONArray("objectsets");
				final GalleryAdapter adapter =
					new GalleryAdapter(sets);
				((GAHGallery)findViewById(R.id.slider_gallery)).setAdapter(adapter);
				((GAHGallery)findViewById(R.id.slider_gallery)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						final View leftArrow =
							findViewById(R.id.global_arrowLeft);
						// Arrows show only where more cards exist. For example, with 3 cards,
						// position 0 hides the left arrow, and position 2 hides the right arrow.
						if (position > 0) {
							leftArrow.setVisibility(View.VISIBLE);
						} else {
							leftArrow.setVisibility(View.GONE);
						}
						if (position == adapter.getCount() - 1) {
							findViewById(R.id.global_arrowRight).setVisibility(View.GONE);
						} else {
							findViewById(R.id.global_arrowRight).setVisibility(View.VISIBLE);
						}
						// Saved statically, so a rebuilt gallery returns to this card.
						selectedPosition = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// Do nothing
					}
				});
				if (selectedPosition > -1) {
					((GAHGallery)findViewById(R.id.slider_gallery)).setSelection(selectedPosition);
				}
				try {
					final LocalizedStrings localizer = GuideAtHandApplication.getInstance()
						.getRegistrableSingleton(LocalizedStrings.class);
					((ImageView)findViewById(R.id.global_lang)).setImageBitmap(bitmapCache.getOrDownload(
						"file://" + AppSettings.resolveFile("/lang_" + localizer.getLanguageCode() + ".gh")));
					// The current language's flag toggles the language list open and closed.
					findViewById(R.id.global_lang).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							findViewById(R.id.global_langs).
								setVisibility(findViewById(R.id.global_langs).getVisibility() == View.VISIBLE ?
									View.GONE : View.VISIBLE);
						}
					});
					// One row per available language, each 80 dp high, scaled by display density.
					for (final Language lang : localizer.getLanguages()) {
						final View langItem = getLayoutInflater().inflate(R.layout.global_lang_item, null);
						((TextView)langItem.findViewById(R.id.global_lang_item_title)).setText(lang.getName());
						((ImageView)langItem.findViewById(R.id.global_lang_item_lang)).setImageBitmap(bitmapCache.getOrDownload(
							"file://" + AppSettings.resolveFile("/lang_" + lang.getCode() + ".gh")));
						((ViewGroup)findViewById(R.id.global_langs)).addView(langItem, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, (int)(80 * density)));
						langItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Changing the language then re-rendering the cards makes
								// getTranslation return the new language's names.
								localizer.setLanguageCode(lang.getCode());
								adapter.notifyDataSetChanged();
								findViewById(R.id.global_langs).setVisibility(View.GONE);
								try {
									((ImageView)findViewById(R.id.global_lang)).setImageBitmap(bitmapCache.getOrDownload(
										"file://" + AppSettings.resolveFile("/lang_" + localizer.getLanguageCode() + ".gh")));
								} catch (final Exception e) {
									Log.e("GlobalActivity", "Cannot set lang image!", e);
								}
							}
						});
					}
				} catch (final Exception e) {
					Log.e("GlobalActivity", "Cannot set languages!", e);
				}
			} catch (final Exception e) {
				Log.e("GlobalActivity", "Cannot show global items!", e);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageCache.clear();
	}
	
	/**
	 * One gallery card per top-level JSON entry, showing its translated name and a list of its
	 * nested "objectsets".
	 */
	public class GalleryAdapter extends BaseAdapter {

		private JSONArray sets;

		public GalleryAdapter(JSONArray sets) {
			this.sets = sets;
		}

		@Override
		public int getCount() {
			return sets.length();
		}

		@Override
		public Object getItem(int position) {
			return sets.opt(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the entry's "id", which is 0 when the entry has none.
			return sets.optJSONObject(position).optLong("id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled card is reused; only its contents are rebound below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.global_card, null);
				convertView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			final JSONObject set =
				sets.optJSONObject(position);
			final String name = getTranslation(set, "name");
			((TextView)convertView.findViewById(R.id.global_card_title)).setText(name);
			((ListView)convertView.findViewById(R.id.global_card_list)).setAdapter(
				new ObjectSetListAdapter(set.optJSONArray("objectsets")));
			((ListView)convertView.findViewById(R.id.global_card_list)).setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						final JSONObject item = (JSONObject) parent.getItemAtPosition(position);
						// Padding rows added by ObjectSetListAdapter are empty objects with no
						// "name", so taps on them are ignored.
						if (item.optString("name", (String)null) == null) {
							return;
						}
						final Intent intent = new Intent(GlobalActivity.this, GlobalDescriptionActivity.class);
						// The selected object set is passed on as its JSON text.
						intent.putExtra("item", item.toString());
						startActivity(intent);
					}
				});
			return convertView;
		}
		
	}
		
	public class ObjectSetListAdapter extends BaseAdapter {

		/**
		 * A separate array, so that padding rows are added to this copy and not to the caller's
		 * array.
		 */
		private JSONArray items = new JSONArray();

		public ObjectSetListAdapter(JSONArray items) {
			try {
				// If copying fails part way, the items copied so far are kept and the error is
				// logged.
				for (int i = 0; i < items.length(); ++i) {
					this.items.put(items.get(i));
				}
			} catch (final Exception e) {
				Log.e("GlobalActivity", "GlobalItemAdapter construct error", e);
			}
			// Pads the list to at least three rows with empty objects. For example, 1 real set
			// gives 2 blank rows. Each card therefore keeps the same minimum height.
			while (this.items.length() < 3) {
				this.items.put(new JSONObject());
			}
		}

		@Override
		public int getCount() {
			return items.length();
		}

		@Override
		public Object getItem(int position) {
			return items.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return items.optJSONObject(position).optLong("id");
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retVal = convertView;
			if (retVal == null) {
				retVal = getLayoutInflater().inflate(R.layout.global_item, null);
				// Rows span the screen width with a 640:298 aspect ratio. For example, a width of
				// 1080 px gives a height of (int)(1080 / 640.0 * 298) = 502 px.
				final int width = GlobalActivity.this.getResources().getDisplayMetrics().widthPixels; 
				retVal.setLayoutParams(new AbsListView.LayoutParams(
						width, (int)(width / 640.0 * 298)));
			}
			final JSONObject item = items.optJSONObject(position);
			final String name = getTranslation(item, "name");
			final long id = item.optLong("id");
			// Downloaded content for a set lives in storageRoot/content/os<id>; only when that
			// folder exists is the delete button shown.
			final File folder = new File(AppSettings.storageRoot + "/content/os" +
				Long.toString(id));
			if (folder.exists()) {
				retVal.findViewById(R.id.global_item_delete).setVisibility(View.VISIBLE);
				retVal.findViewById(R.id.global_item_delete).setOnClickListener(
					new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final LocalizedStrings localizer =
							GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
						final PersistentStore persistentStore =
							GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
						String deleteTitle = localizer.getString("DestinationDeleteConfirmTitle");
						// %1 in the localized title is replaced by the set's translated name.
						deleteTitle = deleteTitle.replace("%1", name);
						final String deleteDesc = localizer.getString("DestinationDeleteConfirmDesc");
						new AlertDialog.Builder(GlobalActivity.this).setIcon(
							android.R.drawable.ic_dialog_alert)
							.setTitle(deleteTitle).setMessage(deleteDesc)
							.setPositiveButton(localizer.getString("OK"),
								new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After the content folder is removed, related state is
									// removed as well, so that the set counts as never downloaded.
									FileUtil.deleteRecursively(folder);
									// Remove first run and version flags
									final List<String> firstRunKeys =
										new ArrayList<String>();
									// Matching keys are collected first and removed after the
									// loop, so the store is not changed while its keys are
									// iterated. For example, with id 12, "was_first_run_12",
									// "was_first_run_12_en" and "current_version_x_12" match, but
									// "was_first_run_123" does not.
									for (final String stringKey : persistentStore.keys()) {
										if (stringKey.equals("was_first_run_" + id)
											|| stringKey.startsWith("was_first_run_" + id + "_")) {
											firstRunKeys.add(stringKey);
										}
										if (stringKey.startsWith("current_version_") && stringKey.endsWith("_" + id)) {
											firstRunKeys.add(stringKey);
										}
									}
									for (final String key : firstRunKeys) {
										persistentStore.remove(key);
									}
									// The remembered last region is dropped only when it points to
									// the deleted set, so the start-up redirect does not open
									// missing content.
									if (persistentStore.contains("last_region")) {
										final String[] ids = ((String)persistentStore.get("last_region")).split("_");
										if (ids[0].equals(Long.toString(id))) {
											persistentStore.remove("last_region");
										}
									}
									// Each walk folder may hold lock_<id> files for the sets that
									// use it. This set's lock is removed, and a folder with no
									// lock_ files left is deleted.
									for (final File file : new File(AppSettings.walksDir).listFiles()) {
										final String lockFileName = file.getAbsolutePath() + "/lock_" + id;
										final File lockFile = new File(lockFileName);
										if (lockFile.exists()) {
											lockFile.delete();
										}
										// Remove cache
										if (file.listFiles(new FilenameFilter() {
											@Override
											public boolean accept(File dir, String filename) {
												return filename.startsWith("lock_");
											}
										}).length == 0) {
											FileUtil.deleteRecursively(file);
										}
									}
									// Refreshes the gallery, so rebound rows hide the delete
									// button for the removed folder.
									final Gallery slider = (GAHGallery)findViewById(R.id.slider_gallery);
									((BaseAdapter)slider.getAdapter()).notifyDataSetChanged();
									slider.invalidate();
								}
							}).setNegativeButton(localizer.getString("Cancel"), null).show();
					}
				});
			} else {
				retVal.findViewById(R.id.global_item_delete).setVisibility(View.GONE);
			}
			// An empty translated name marks a padding row or an untranslated entry, so every
			// recycled field is cleared and no stale data shows.
			if ("".equals(name)) {
				((TextView)retVal.findViewById(R.id.global_item_name)).setText("");
				((TextView)retVal.findViewById(R.id.global_item_walks)).setText("");
				((ManagedImageView)retVal.findViewById(R.id.global_item_cover)).setImageBitmap(null);
				((LinearLayout)retVal.findViewById(R.id.global_item_languages)).removeAllViews();
			} else {
				((TextView)retVal.findViewById(R.id.global_item_name)).setText(name);
				final LocalizedStrings localizedStrings =
					GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
				// The walk count is shown only when "num_walks" is present; otherwise the recycled
				// text is cleared.
				if (item.optString("num_walks", null) != null) {
					((TextView)retVal.findViewById(R.id.global_item_walks)).setText(
						localizedStrings.getFormattedString("GlobalNumberOfWalks", item.optString("num_walks")));
				} else {
					((TextView)retVal.findViewById(R.id.global_item_walks)).setText("");
				}
				try {
					// Prefers the small high-resolution cover and falls back to "image_cover".
					// ".gh" is appended to form the file path, and a failed load hides the cover
					// view.
					String cover = item.optString("image_cover_retina_small", null);
					if (cover == null) {
						cover = item.optString("image_cover");
					}
					((ManagedImageView)retVal.findViewById(R.id.global_item_cover)).setImageBitmap(
						loadImage(AppSettings.resolveFile(cover + ".gh")));
					retVal.findViewById(R.id.global_item_cover).setVisibility(View.VISIBLE);
				} catch (final Exception e) {
					Log.e("GlobalActivity", "Cannot set cover!", e);
					retVal.findViewById(R.id.global_item_cover).setVisibility(View.GONE);
				}
				final LinearLayout languages =
					(LinearLayout)retVal.findViewById(R.id.global_item_languages);
				// Cleared first, because a recycled row still holds the icons of its earlier item.
				languages.removeAllViews();
				final JSONArray itemLangs = item.optJSONArray("languages");
				if (itemLangs != null) {
					for (int i = 0; i < itemLangs.length(); ++i) {
						final String lang =
							itemLangs.optString(i);
						final ImageView langIcon =
							new ImageView(GlobalActivity.this);
						try {
							langIcon.setImageBitmap(bitmapCache.getOrDownload(
								"file://" + AppSettings.resolveFile("/lang_" + lang + ".gh")));
						} catch (final Exception e) {
							Log.e("GlobalActivity", "Cannot set lang icon!", e);
						}
						// Language icons are 30 dp squares, scaled by display density.
						langIcon.setLayoutParams(new LinearLayout.LayoutParams(
							(int)(30.0f * density), (int)(30.0f * density)));
						languages.addView(langIcon);
					}
				}
			}
			return retVal;
		}
	}
	
}
