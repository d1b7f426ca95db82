/*
 * Writes theme value "1" before tabs() builds the host, then checks the three tab labels, the home
 * tab's buttons and list, and the theme the home activity was given. It also checks which activity
 * each other tab holds.
 */
package com.lanvozo.cartoon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the tab host opens on the home tab, beside search and settings, in the chosen theme. */
public class StartTest extends AppTest {
	@Test
	public void start() {
		// commit() writes synchronously, so the value is in place before the activities read it on
		// creation.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("s_theme", "1").commit();
		TabHostMainActivity host = tabs();
		ShadowTabHost tabs = shadowOf(host.getTabHost());
		assertEquals("tab1", host.getTabHost().getCurrentTabTag());
		assertEquals("首页", shadowOf(tabs.getSpecByTag("tab1")).getIndicatorLabel());
		assertEquals("搜索", shadowOf(tabs.getSpecByTag("tab2")).getIndicatorLabel());
		assertEquals("设置", shadowOf(tabs.getSpecByTag("tab3")).getIndicatorLabel());
		MainActivity main = (MainActivity) tab(host, "tab1");
		assertEquals("热门", main.hotbutton.getText().toString());
		assertEquals("我的漫画", main.mycomic.getText().toString());
		assertTrue(main.listView.isShown());
		// getThemeResId is not public in the SDK, so it is called by reflection; theme value "1"
		// must give Theme_Holo.
		assertEquals(android.R.style.Theme_Holo, (int) ReflectionHelpers.callInstanceMethod(main, "getThemeResId"));
		assertTrue(tab(host, "tab2") instanceof Search);
		assertTrue(tab(host, "tab3") instanceof Settings);
	}
}
