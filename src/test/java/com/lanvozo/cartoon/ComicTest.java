package com.lanvozo.cartoon;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ComicTest extends AppTest {
	/** Job 3: a home row opens its comic; job 10: a tap on its cover shows the cover. */
	@Test
	public void opensFromList() {
		ComicInfo c = comic(home(), 1);
		assertEquals("少年剑客", c.tname.getText().toString());
		assertEquals("一个少年带着一把木剑走遍江湖。", c.tinfo.getText().toString().trim());
		assertTrue(c.tmsg.getText().toString().contains("作者：林青山"));
		assertEquals(3, c.lall.getAdapter().getCount());
		assertEquals("第3话", c.lall.getAdapter().getItem(2));
		String cover = Formatfa.Comic + c.iconlink.hashCode();
		waitFor(() -> cover.equals(shown(c.icon)));
		c.icon.performClick();
		assertEquals(cover, shown(((ImageWatch) next(c)).image));
	}

	/** A comic page with no cover still shows, and a tap on the empty cover opens nothing. */
	@Test
	public void noCover() {
		MainActivity m = home();
		Formatfa.stringtosd("<h1>无封面</h1><li><a href=\"/manhua/1/1.html\">第1话</a></li>", Formatfa.NetPage + (MainActivity.main + m.hot.get(2)).hashCode());
		ComicInfo c = comic(m, 2);
		assertEquals("无封面", c.tname.getText().toString());
		c.icon.performClick();
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	/** Job 4: 加入书架 saves the comic; 我的漫画 lists and opens it; 删除 removes it. */
	@Test
	public void bookshelf() {
		MainActivity m = home();
		ComicInfo c = comic(m, 0);
		c.add.performClick();
		assertEquals("加入书架成功!", ShadowToast.getTextOfLatestToast());
		m.mycomic.performClick();
		assertEquals(1, m.listView.getAdapter().getCount());
		assertEquals("白猫邮差", HomeTest.row(m.listView, 0, R.id.comic_name));
		assertEquals(c.url, comic(m, 0).url);
		// The long press is consumed, so no item click opens the comic over the dialog.
		assertTrue(m.listView.getOnItemLongClickListener().onItemLongClick(m.listView, null, 0, 0));
		shadowOf(dialog("白猫邮差")).clickOnItem(0);
		assertEquals(0, m.listView.getAdapter().getCount());
		assertTrue(new MyBook().getTitle().isEmpty());
	}

	/** Job 15: 刷新 drops the cached page and shows the site's, each info line once. */
	@Test
	public void refresh() {
		ComicInfo c = comic(home(), 1);
		String page = Formatfa.NetPage + c.url.hashCode();
		Formatfa.stringtosd(Formatfa.sdtoString(page).replace("林青山", "旧作者"), page);
		c.ref.performClick();
		waitFor(() -> !c.progressDialog.isShowing());
		String info = c.tmsg.getText().toString();
		assertEquals(info.indexOf("作者：林青山"), info.lastIndexOf("作者："));
	}

	/** Job 16: a comic that fails to load says so, and 重新加载 loads it once the site answers. */
	@Test
	public void failsThenRetries() throws Exception {
		MainActivity m = home();
		stopSite();
		clickRow(m.listView, 1);
		ComicInfo c = (ComicInfo) next(m);
		waitFor(() -> dialog("请检查你的网络") != null);
		serve();
		press("请检查你的网络", BUTTON_POSITIVE);
		waitFor(() -> c.lall.getAdapter() != null);
		assertEquals("少年剑客", c.tname.getText().toString());
	}
}
