/*
 * Shows the about_dialog layout as a screen whose text view has clickable links, and finishes when
 * closeWindow is called.
 */
package com.bralenia.wallpapers.plasmaDisk;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class About extends Activity {
    
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.about_dialog);
    	TextView text = findViewById(R.id.text);
    	// Without this movement method, links in the text are displayed but taps on them do
    	// nothing.
    	text.setMovementMethod(LinkMovementMethod.getInstance());     		
    }
	
	public void closeWindow(View view) {
		finish();
	}
	
}
