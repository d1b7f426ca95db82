package com.lanvozo.cartoon;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class HomeTest extends AppTest {
	static String row(ListView l, int i, int id) {
		View v = l.getAdapter().getView(i, null, l);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Job 2: the hot list shows first, a name and a state a row; the buttons switch lists. */
	@Test
	public void lists() {
		MainActivity m = home();
		assertEquals(11, m.listView.getAdapter().getCount());
		assertEquals("白猫邮差", row(m.listView, 0, R.id.comic_name));
		assertEquals("连载至第2话", row(m.listView, 0, R.id.comic_now));
		m.endbutton.performClick();
		assertEquals(11, m.listView.getAdapter().getCount());
		assertEquals("黑猫旅店", row(m.listView, 10, R.id.comic_name));
		assertEquals("已完结 共2话", row(m.listView, 10, R.id.comic_now));
		m.colorbutton.performClick();
		assertEquals(4, m.listView.getAdapter().getCount());
		assertEquals("雨夜花园", row(m.listView, 3, R.id.comic_name));
		m.hotbutton.performClick();
		assertEquals("少年骑士", row(m.listView, 10, R.id.comic_name));
	}

	/**
	 * Job 14: the first start's dialogs stay until 我知道了; a new day offers to update the cached
	 * home page, which then comes from the site; 完全退出 ends the app.
	 */
	@Test
	public void firstStartUpdateAndExit() {
		MainActivity m = home();
		String welcome = "万漫阁1.6.1\n\n漫画资源来源于网络";
		assertNotNull(dialog(welcome));
		assertNotNull(dialog("点“更新”打开下载页"));
		press(welcome, BUTTON_POSITIVE);
		m.sp.edit().putLong("lasttime", 2000110L).commit();
		Formatfa.stringtosd("<a href=\"/manhua/1/\"><h3>旧的</h3><p>旧</p></a>", Formatfa.NetPage + MainActivity.main.hashCode());
		MainActivity again = home();
		assertNull(dialog(welcome));
		assertEquals(1, again.listView.getAdapter().getCount());
		press("首页数据过了一天", BUTTON_POSITIVE);
		waitFor(() -> again.listView.getAdapter().getCount() == 11);
		shadowOf(again).clickMenuItem(7);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** Job 16: a failed home load says so, its lists stay empty, and 刷新数据 loads it once the site answers. */
	@Test
	public void failsThenRefreshes() throws Exception {
		stopSite();
		MainActivity m = home();
		assertNotNull(dialog("加载首页数据失败"));
		m.hotbutton.performClick();
		assertEquals(0, m.listView.getAdapter().getCount());
		serve();
		shadowOf(m).clickMenuItem(3);
		waitFor(() -> m.listView.getAdapter().getCount() == 11);
	}
}
