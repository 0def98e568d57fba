/*
 * Shows simple AlertDialogs: an acknowledgement with a translated OK button, a two-button choice,
 * and a two-button dialog holding a text field. The caller supplies each listener.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import localization.LocalizedStrings;

public class DialogUtil {
	
	public static void showMessage(Context ctx, String message) {
		// The button label is looked up through the application's LocalizedStrings singleton, so
		// that singleton must be registered before this is called.
		final LocalizedStrings ls = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
		// With a null listener, the OK button only dismisses the dialog.
		new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton(ls.translate("OK"), null).show();
	}
	
	public static void showTwoButtonDialog(Context ctx, String message, String positiveText, DialogInterface.OnClickListener positiveListener,
			String negativeText, DialogInterface.OnClickListener negativeListener) {
		new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton(positiveText, positiveListener)
			.setNegativeButton(negativeText, negativeListener).show();		
	}
	
	/**
	 * Returns the field so that the caller's button listeners can read what was typed.
	 */
	public static EditText showEditTextDialog(Context ctx, String message, String positiveText, DialogInterface.OnClickListener positiveListener,
			String negativeText, DialogInterface.OnClickListener negativeListener) {
		EditText text = new EditText(ctx);
		// A fixed framework id also lets the field be found by id inside the dialog.
		text.setId(android.R.id.edit);
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener);
		AlertDialog dialog = builder.create();
		// The view gets 5 pixels of spacing on each side.
		dialog.setView(text, 5, 5, 5, 5);
		dialog.show();
		return text;
	}
}
