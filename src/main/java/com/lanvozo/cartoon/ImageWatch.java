package com.lanvozo.cartoon;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import unnamed.LogCatBroadcaster;

/**
 * One picture, from the file named by the "path" extra, to drag and pinch.
 */
public class ImageWatch extends Activity {
	TouchView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		new ThemeHelper(this).setTheme();
		setContentView(R.layout.imagewatch);
		image = (TouchView) findViewById(R.id.imagewatch);
		image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
	}
}
