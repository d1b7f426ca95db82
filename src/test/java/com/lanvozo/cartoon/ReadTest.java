package com.lanvozo.cartoon;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReadTest extends AppTest {
	/** Job 5: page 0 of N first; next, previous and 跳页 turn pages; 转屏 turns and turns back. */
	@Test
	public void readsOnline() {
		ComicRead r = read(comic(home(), 1), 0);
		assertEquals("0/3", r.page.getText().toString());
		r.down.performClick();
		shows(r, 1);
		assertEquals("1/3", r.page.getText().toString());
		r.upButton.performClick();
		shows(r, 0);
		r.page.performClick();
		shadowOf(dialog("跳页")).clickOnItem(2);
		shows(r, 2);
		assertEquals("2/3", r.page.getText().toString());
		menu(r, 2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.getRequestedOrientation());
		menu(r, 2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, r.getRequestedOrientation());
	}

	/** Job 6: 保存图片 stores the shown page under the typed name; a page not loaded fails. */
	@Test
	public void savesPage() {
		ComicRead r = read(comic(home(), 1), 0);
		menu(r, 1);
		AlertDialog d = dialog("输入保存文件名");
		EditText name = (EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0);
		assertEquals("少年剑客_第1话0", name.getText().toString());
		name.setText("剑客封面");
		press("输入保存文件名", BUTTON_NEGATIVE);
		assertTrue(new File(Formatfa.imgpath + "剑客封面.png").length() > 0);
		assertTrue(pic(1001, 1, 0).delete());
		menu(r, 1);
		press("输入保存文件名", BUTTON_NEGATIVE);
		assertEquals("保存失败！！图片可能还没加载完€_€", ShadowToast.getTextOfLatestToast());
	}

	/** Job 7: 批量下载 picks chapters (全选 inverts the picks) and a long press one; each ends in a summary. */
	@Test
	public void downloadsChapters() {
		ComicInfo c = comic(home(), 1);
		c.moredownload.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout picks = (LinearLayout) shadowOf(d).getView();
		clickRow((ListView) picks.getChildAt(1), 0);
		picks.getChildAt(0).performClick();
		d.getButton(BUTTON_POSITIVE).performClick();
		waitFor(() -> dialog("下载完成!") != null);
		assertEquals("下载:第2话成功\n下载:第3话成功\n", shadowOf(dialog("下载完成!")).getMessage().toString());
		assertTrue(pic(1001, 2, 1).isFile() && pic(1001, 3, 1).isFile());
		assertFalse(pic(1001, 1, 2).exists());
		c.lall.getOnItemLongClickListener().onItemLongClick(c.lall, null, 0, 0);
		waitFor(() -> pic(1001, 1, 2).isFile() && dialog("下载:第1话成功") != null);
	}

	/** Job 7: 取消下载 stops a download before its next picture. */
	@Test
	public void cancelsDownload() throws Exception {
		ComicRead r = read(comic(home(), 1), 0);
		stopSite();
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", "" + silent.getLocalPort());
			menu(r, 3);
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			ShadowDialog.getLatestDialog().cancel();
			press("是否取消下载?", BUTTON_NEGATIVE);
		}
		waitFor(() -> dialog("取消下载!") != null);
		assertFalse(pic(1001, 1, 1).exists());
		serve();
	}

	/**
	 * Job 8: 备份 says 没有下载完 until every page is cached, then writes the archive; job 9: the
	 * chapter then offers it, and it opens from the archive; a backup that can't be written says
	 * 备份错误; 下载全部 does nothing in an archive.
	 */
	@Test
	public void backsUpAndReadsBackup() {
		ComicInfo c = comic(home(), 1);
		ComicRead r = read(c, 0);
		File archive = new File(Formatfa.backup + "少年剑客/第1话.ffmcm");
		menu(r, 4);
		assertEquals("没有下载完", ShadowToast.getTextOfLatestToast());
		assertFalse(archive.exists());
		menu(r, 3);
		waitFor(() -> dialog("下载完成!") != null);
		assertTrue(archive.mkdir());
		menu(r, 4);
		waitFor(() -> dialog("备份错误") != null);
		assertFalse(r.progressDialog.isShowing());
		assertTrue(archive.delete());
		menu(r, 4);
		waitFor(() -> dialog("备份完了!") != null);
		clickRow(c.lall, 0);
		press("在SD卡中发现备份", BUTTON_POSITIVE);
		ComicRead local = (ComicRead) next(c);
		press("请点击确定", BUTTON_POSITIVE);
		assertEquals("0/3", local.page.getText().toString());
		assertEquals(local.imageurl.get(0), shown(local.imageView));
		menu(local, 3);
	}

	/** Job 11: two fingers spread enlarge the picture, and one finger drags it. */
	@Test
	public void zooms() {
		TouchView v = read(comic(home(), 1), 0).imageView;
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 150, 100));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 100, 180, 100));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 80, 100, 180, 100));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 100));
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30));
		float x = m[Matrix.MTRANS_X];
		v.getImageMatrix().getValues(m);
		assertEquals(x + 30, m[Matrix.MTRANS_X], 0.01f);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);
	}

	static MotionEvent touch(int action, float... xy) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Job 16: a chapter that fails to load, or has no pictures, says so, and 重新加载 loads it once
	 * the site answers.
	 */
	@Test
	public void chapterFailsThenRetries() throws Exception {
		ComicInfo c = comic(home(), 1);
		Formatfa.stringtosd("chapterTitle: '第3话'", Formatfa.NetPage + (MainActivity.main + c.chapterLink.get(2)).hashCode());
		clickRow(c.lall, 2);
		next(c);
		press("请检查你的网络", BUTTON_NEGATIVE);
		stopSite();
		clickRow(c.lall, 1);
		ComicRead r = (ComicRead) next(c);
		waitFor(() -> dialog("请检查你的网络") != null);
		serve();
		press("请检查你的网络", BUTTON_POSITIVE);
		shows(r, 0);
		assertEquals("0/2", r.page.getText().toString());
	}
}
