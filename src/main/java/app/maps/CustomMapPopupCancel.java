/*
 * Closes the custom-map naming popup without saving. It hides the popup container and uses the
 * title field's window token to dismiss the soft keyboard. It reaches the activity through the
 * opener that created it.
 */
package app.maps;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import hu.miraria.infoathand_csit.R;

class CustomMapPopupCancel implements View.OnClickListener
{
	final CustomMapPopupOpener opener;

	CustomMapPopupCancel(CustomMapPopupOpener opener)
	{
		this.opener = opener;
	}

	public void onClick(View v)
	{
		opener.activity.findViewById(R.id.maps_popup_container).setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) opener.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(opener.activity.findViewById(R.id.maps_popup_title).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
