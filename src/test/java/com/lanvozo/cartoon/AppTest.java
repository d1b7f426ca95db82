package com.lanvozo.cartoon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import java.net.ServerSocket;
import comicsite.ComicSite;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app under Robolectric with the site replacement serving, on fresh storage each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static ServerSocket site;

	@Before
	public void setUp() throws IOException {
		if (site == null)
			serve();
		// As on Android, a file that holds no picture decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String sd = Environment.getExternalStorageDirectory().getPath() + "/";
		Formatfa.sdpath = sd;
		Formatfa.NetPage = sd + "网页缓存/";
		Formatfa.Comic = sd + "Comic/";
		Formatfa.LocalCache = sd + "LocalCache/";
		Formatfa.backup = sd + "backup/";
		Formatfa.imgpath = sd + "imgpath/";
	}

	static void serve() throws IOException {
		// A free port each time: the one just closed may already be taken.
		site = ComicSite.start(0, "stubs/site/comicsite/comics.txt");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + site.getLocalPort());
	}

	static void stopSite() throws IOException {
		site.close();
		site = null;
	}

	/** Starts the tab host and opens a tab's activity from the intent that the tab holds. */
	static TabHostMainActivity tabs() {
		return Robolectric.buildActivity(TabHostMainActivity.class).setup().get();
	}

	static Activity tab(TabHostMainActivity host, String tag) {
		return open(shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	/** The home tab once its page has loaded or failed. */
	static MainActivity home() {
		MainActivity m = (MainActivity) tab(tabs(), "tab1");
		waitFor(() -> !m.progressDialog.isShowing());
		return m;
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) {
		try {
			Class<Activity> c = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity that a started, created as Android would. */
	static Activity next(Activity a) {
		return open(shadowOf(a).getNextStartedActivity());
	}

	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out");
	}

	/** The latest showing alert whose title or message holds text, null when none. */
	static AlertDialog dialog(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (!(shown.get(i) instanceof AlertDialog) || !shown.get(i).isShowing())
				continue;
			ShadowAlertDialog s = shadowOf((AlertDialog) shown.get(i));
			if (String.valueOf(s.getTitle()).contains(text) || String.valueOf(s.getMessage()).contains(text))
				return (AlertDialog) shown.get(i);
		}
		return null;
	}

	/** Waits for the alert and presses one of its buttons. */
	static void press(String text, int which) {
		waitFor(() -> dialog(text) != null);
		dialog(text).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a row of the home list in ComicInfo and waits for its chapters. */
	static ComicInfo comic(MainActivity m, int row) {
		clickRow(m.listView, row);
		ComicInfo c = (ComicInfo) next(m);
		waitFor(() -> c.lall.getAdapter() != null);
		return c;
	}

	/** Opens a chapter online and waits for its first page. */
	static ComicRead read(ComicInfo c, int chapter) {
		clickRow(c.lall, chapter);
		ComicRead r = (ComicRead) next(c);
		shows(r, 0);
		return r;
	}

	static void shows(ComicRead r, int page) {
		waitFor(() -> r.imageurl != null && (Formatfa.Comic + r.imageurl.get(page).hashCode()).equals(shown(r.imageView)));
	}

	/** The file that the view's picture was decoded from. */
	static String shown(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath() : null;
	}

	/** A picture of the site's in the cache, named as the app names it. */
	static File pic(int comic, int chapter, int page) {
		return new File(Formatfa.Comic + (MainActivity.main + "/pic/" + comic + "/" + chapter + "/" + page + ".png").hashCode());
	}

	static void menu(ComicRead r, int item) {
		r.popbutton.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
