/*
 * Lets the user edit shared text before posting it to Twitter. The text arrives in the launching
 * intent's "content" extra, and a live counter shows how many of 140 characters remain. The send
 * button either blocks with an alert when the limit is exceeded, or passes the text to
 * ShareHelper.postToTwitter and closes the screen; cancel closes without posting.
 */
package hu.miraria.guideathand.share_module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.infoathand_csit.R;

import app.ui.ShareHelper;

public class TwitterEditorActivity extends GAHActivity {
	
	/**
	 * Both the counter watcher and the send button read the current length of this field.
	 */
	EditText tweetEditor;
	TextView remainingCharacters;
	
	@Override
	public void onCreatedDeferred() {
		setContentView(R.layout.twitter_editor);
		
		Intent intent = getIntent();

		remainingCharacters = (TextView) findViewById(R.id.twitterEditor_twitterRemainingCharacters);
		
		tweetEditor = (EditText) findViewById(R.id.twitterEditor_twitterEditor);
		// The intent must carry extras with a "content" string, because getExtras() on an intent
		// without extras returns null. The watcher is attached only afterwards, so this initial
		// text does not update the counter.
		tweetEditor.setText(intent.getExtras().getString("content"));
		
		tweetEditor.addTextChangedListener(new TextWatcher() {
		    // Updates the remaining character counter as the text changes
		    public void  onTextChanged(CharSequence s, int start, int before, int count) {
		        // Example: a 150-character text gives 140 - 150 = -10, shown as "-10" in red;
		        // exactly 140 characters gives 0, still white.
		        int remainingCharsCount = 140 - s.length();
		        
				remainingCharacters.setText(String.valueOf(remainingCharsCount));
		        
		        if(remainingCharsCount < 0) {
					remainingCharacters.setTextColor(Color.RED); // set the text red on warning
		        } else {
					remainingCharacters.setTextColor(Color.WHITE); // set back the text white
		        }
		    } 
		    
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		             
		    public void afterTextChanged(Editable s) { }
		});
		
		Button shareToTwitter = (Button) findViewById(R.id.twitterEditor_twitterSendButton);
		shareToTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the same limit as the counter: posting is allowed at exactly 140 characters
				// and refused at 141 or more.
				if((140 - tweetEditor.getText().length()) < 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TwitterEditorActivity.this);
					// setCancelable(false) keeps back from dismissing the alert, so only OK closes
					// it. The text stays in the editor so it can be shortened.
					builder.setMessage("Sokat gépeltél.")
						   .setCancelable(false)
						   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						    	public void onClick(DialogInterface dialog, int id) {
					                   dialog.cancel();
					            }
					       });
					
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					ShareHelper.postToTwitter(TwitterEditorActivity.this, tweetEditor.getText().toString());
					// Closes the editor once postToTwitter returns.
					TwitterEditorActivity.this.finish();
				}
			}
		});
		
		Button cancel = (Button) findViewById(R.id.twitterEditor_twitterCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TwitterEditorActivity.this.finish();
			}
		});
	}
}
