/*
 * Closes the naming popup and asks the manager to create a custom map from the title field's text,
 * the map's current center and the opener's size. It then hides the soft keyboard. An empty title
 * is passed on as it is.
 */
package app.maps;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import hu.miraria.infoathand_csit.R;

class CustomMapPopupSave implements View.OnClickListener
{
	final CustomMapPopupOpener opener;

	CustomMapPopupSave(CustomMapPopupOpener opener)
	{
		this.opener = opener;
	}

	public void onClick(View v)
	{
		opener.activity.findViewById(R.id.maps_popup_container).setVisibility(View.GONE);
		String title = ((EditText) opener.activity.findViewById(R.id.maps_popup_title)).getText().toString();
		opener.manager.createCustomMap(title, opener.controller.getMapCenter(), opener.size);
		InputMethodManager imm = (InputMethodManager) opener.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(opener.activity.findViewById(R.id.maps_popup_title).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
