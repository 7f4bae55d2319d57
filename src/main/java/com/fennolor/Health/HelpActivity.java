/*
 * Shows a help image whose drawable resource ID comes from the "resID" intent extra, closing at
 * once when the extra is missing (-1) and closing on any touch.
 */
package com.fennolor.Health;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

public class HelpActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_v);
		int resID = getIntent().getIntExtra("resID", -1);
		ImageView help_img = (ImageView) findViewById(R.id.help_img);
		if(resID == -1)
		{
			finish();
		}else
		{
			help_img.setImageResource(resID);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return super.onTouchEvent(event);
	}
}
