/*
 * Lists the top-level POI categories with name, icon and an on/off switch; tapping the switch
 * changes the category's enabled flag directly. The layout is set once in onCreatedDeferred, and
 * the rows are built in onStartedDeferred from PoiManager's categories.
 */
package hu.miraria.guideathand.poi_module;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.settings.AppSettings;
import app.ui.HeaderButtons;
import app.ui.StringUtils;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.infoathand_csit.R;

import category.PoiCategory;

public class POICategoryActivity extends GAHActivity {

	@Override
	protected void onCreatedDeferred() {
		setContentView(R.layout.poicategories);
	}

		@Override
		protected void onStartedDeferred() {
			
		HeaderButtons.showBackHeader(this);

		GuideAtHandApplication app = (GuideAtHandApplication) (getApplication());

		final PoiManager poiGen = app.getRegistrableSingleton(PoiManager.class);

		final AppSettings settings = app.getSettings();

		ViewGroup categoryList = (ViewGroup) findViewById(R.id.poicategories_category_list);

		for (final PoiCategory category : poiGen.getCategories()) {
			// A parent id of 0 marks a top-level category; every other category is skipped.
			if (category.getParentId() != 0) {
				continue;
			}

			final View item = getLayoutInflater().inflate(R.layout.poicategory_item, null);
			((TextView) item.findViewById(R.id.poicategory_item_name)).setText(StringUtils.truncateText(category.getName(), 20));

			// A failed icon load is only logged, and the row is still added without an icon.
			try {
				((ManagedImageView) item.findViewById(R.id.poicategory_item_icon)).setImageBitmap(settings.getCategoryIcon(category.getId()));
			}
			catch (Exception e) {
				Log.e(getClass().getName(), "Cannot setpoi category icon!", e);
			}

			// The switch image starts from the category's current enabled state.
			if (category.isEnabled()) {
				((ImageView) item.findViewById(R.id.poicategory_item_switch_button)).setImageResource(R.drawable.on);
			}
			else {
				((ImageView) item.findViewById(R.id.poicategory_item_switch_button)).setImageResource(R.drawable.off);
			}

			item.findViewById(R.id.poicategory_item_switch_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView button = ((ImageView) item.findViewById(R.id.poicategory_item_switch_button));

					// Each tap reads the category's flag rather than the image, so the flag and
					// the image stay in step; the change is kept only on the category object and
					// is not saved here.
					if (category.isEnabled()) {
						button.setImageResource(R.drawable.off);
						category.setEnabled(false);
					}
					else {
						button.setImageResource(R.drawable.on);
						category.setEnabled(true);
					}
				}
			});

			categoryList.addView(item);

		}
	}
}
