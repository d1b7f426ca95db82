package com.lanvozo.cartoon;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.widget.Button;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTest {
	static int search(Search s, Button button, String text) {
		s.Esearchtext.setText(text);
		button.performClick();
		press("加载完了", BUTTON_POSITIVE);
		return s.listView.getAdapter().getCount();
	}

	/**
	 * Job 12: 搜索1 gives 10 a page and 下一页 appends the next; a new search starts at page 1;
	 * 搜索2 answers every match at once, and 下一页 doesn't repeat them; a row opens its comic; the
	 * text comes back. 下一页 before a search does nothing, and the shown rows change only when the
	 * page has loaded.
	 */
	@Test
	public void searches() throws InterruptedException {
		ActivityController<Search> tab = Robolectric.buildActivity(Search.class).setup();
		Search s = tab.get();
		s.down.performClick();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(10, search(s, s.search1, "少年"));
		s.down.performClick();
		for (int i = 0; i < 1000 && s.title.size() < 11; i++)
			Thread.sleep(10);
		assertEquals(10, s.listView.getAdapter().getCount());
		press("加载完了", BUTTON_POSITIVE);
		assertEquals(11, s.listView.getAdapter().getCount());
		assertEquals(2, search(s, s.search1, "猫"));
		assertEquals(11, search(s, s.search2, "少年"));
		assertEquals(11, search(s, s.down, "少年"));
		clickRow(s.listView, 10);
		ComicInfo c = (ComicInfo) next(s);
		waitFor(() -> c.lall.getAdapter() != null);
		assertEquals("少年球员", c.tname.getText().toString());
		tab.pause();
		s.Esearchtext.setText("");
		tab.resume();
		assertEquals("少年", s.Esearchtext.getText().toString());
	}

	/** Job 16: a failed search says so, and 重新加载 searches again once the site answers. */
	@Test
	public void failsThenRetries() throws Exception {
		Search s = (Search) tab(tabs(), "tab2");
		stopSite();
		s.Esearchtext.setText("猫");
		s.search1.performClick();
		waitFor(() -> dialog("请检查你的网络") != null);
		serve();
		press("请检查你的网络", BUTTON_POSITIVE);
		press("加载完了", BUTTON_POSITIVE);
		assertEquals(2, s.listView.getAdapter().getCount());
	}
}
