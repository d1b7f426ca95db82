package com.lanvozo.cartoon;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import unnamed.LogCatBroadcaster;

/**
 * Each tab hosts a whole activity: home, search, settings. The first tab added is the one shown
 * first.
 */
public class TabHostMainActivity extends TabActivity {
	TabHost host;
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		new ThemeHelper(this).setTheme();
		setContentView(R.layout.tab);
		host = this.getTabHost();
		// Classes are looked up by name, so renaming one of these activities fails here at start
		// with NoClassDefFoundError.
		try {
			intent = new Intent(this,
					Class.forName("com.lanvozo.cartoon.MainActivity"));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		host.addTab(host.newTabSpec("tab1").setContent(intent)
				.setIndicator("首页"));
		try {
			intent = new Intent(this,
					Class.forName("com.lanvozo.cartoon.Search"));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		host.addTab(host.newTabSpec("tab2").setContent(intent)
				.setIndicator("搜索"));
		try {
			intent = new Intent(this,
					Class.forName("com.lanvozo.cartoon.Settings"));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		host.addTab(host.newTabSpec("tab3").setContent(intent)
				.setIndicator("设置"));
	}

}
