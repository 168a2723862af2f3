/*
 * Shows the about text as the whole screen, in one padded TextView built in code with no layout
 * file.
 */
package com.dravizo.reviewikea;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * Opened from the action bar's About item.
 */
public class AboutActivity extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// These are raw pixels, not dp, so the gap looks smaller on denser screens.
		text.setPadding(16, 16, 16, 16);
		text.setText(R.string.about_text);
		setContentView(text);
	}
}
