/*
 * Builds the main screen as three tabs, for home, search and settings. Each tab hosts its activity
 * through an intent. The stored theme is applied before the layout is set.
 */
package com.lanvozo.cartoon;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import unnamed.LogCatBroadcaster;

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
		// One intent field is reused, and each tab gets its own new intent.
		intent = new Intent(this, MainActivity.class);
		host.addTab(host.newTabSpec("tab1").setContent(intent)
				.setIndicator("首页"));
		intent = new Intent(this, Search.class);
		host.addTab(host.newTabSpec("tab2").setContent(intent)
				.setIndicator("搜索"));
		intent = new Intent(this, Settings.class);
		host.addTab(host.newTabSpec("tab3").setContent(intent)
				.setIndicator("设置"));
	}

}
