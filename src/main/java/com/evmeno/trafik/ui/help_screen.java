/*
 * Shows the help_screen layout, with the text read from the raw help_text resource placed in its
 * textView1.
 */
package com.evmeno.trafik.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.evmeno.trafik.R;
import com.evmeno.trafik.utils.AppUtils;

public class help_screen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_screen);
		((TextView) findViewById(R.id.textView1)).setText(AppUtils.readFile(this, R.raw.help_text));
	}
}
