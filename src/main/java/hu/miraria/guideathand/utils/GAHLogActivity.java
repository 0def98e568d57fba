/*
 * Shows an error text passed in the intent's "error" extra in a single text view, using the
 * gah_log layout.
 */
package hu.miraria.guideathand.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import hu.miraria.infoathand_csit.R;

public class GAHLogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gah_log);
		Intent intent = getIntent();
		((TextView)findViewById(R.id.gah_log_log_text)).setText(
				intent.getStringExtra("error"));		
	}

}
