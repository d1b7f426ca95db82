/*
 * Drives the settings tab through the tab host that AppTest builds. It calls the tab's preference
 * listeners directly and answers their dialogs with press. One test fills three cache folders and
 * checks that each cleaning entry empties its own folder while the next one stays full. The other
 * test compares the about text with the asset file, then checks the reader's orientation and the
 * restart after a theme is picked.
 */
package com.lanvozo.cartoon;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class SettingsTest extends AppTest {
	/** Job 13: each 清理 entry empties its own folder. */
	@Test
	public void cleans() {
		Settings s = (Settings) tab(tabs(), "tab3");
		// Entries and folders pair by index: netcomic with Formatfa.Comic, localcomic with
		// LocalCache, and comicinfo with NetPage.
		Preference[] entries = { s.netcomic, s.localcomic, s.comicinfo };
		String[] folders = { Formatfa.Comic, Formatfa.LocalCache, Formatfa.NetPage };
		// A file two levels down means a folder only lists as empty once its subfolder is removed
		// too, not just the file.
		for (String f : folders)
			Formatfa.stringtosd("x", f + "a/b");
		for (int i = 0; i < 3; i++) {
			entries[i].getOnPreferenceClickListener().onPreferenceClick(entries[i]);
			press("是否清理", BUTTON_POSITIVE);
			File f = new File(folders[i]);
			waitFor(() -> f.list().length == 0);
			// Folders are cleaned in order, so the next folder must still hold its file; a clean
			// that reached past its own folder fails here. The last entry (i == 2) has no next
			// folder to check.
			assertTrue(i == 2 || new File(folders[i + 1] + "a/b").isFile());
		}
	}

	/** Job 13: 关于 shows guanyu.txt; 横屏 makes online reading landscape; the theme list restarts the tab host in its theme. */
	@Test
	public void aboutLandscapeTheme() throws Exception {
		Settings s = (Settings) tab(tabs(), "tab3");
		s.address.getOnPreferenceClickListener().onPreferenceClick(s.address);
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/guanyu.txt")), StandardCharsets.UTF_8),
				shadowOf(dialog("关于")).getMessage().toString());
		s.screen.setChecked(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, read(comic(home(), 1), 0).getRequestedOrientation());
		assertTrue(s.themes.getOnPreferenceChangeListener().onPreferenceChange(s.themes, "1"));
		// Picking a theme starts a new tab host and finishes this one, which keeps the theme it
		// was first built in.
		assertEquals(TabHostMainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
		// The window is built in the chosen theme: Holo Light's background starts at #e8e8e8, Holo's at black.
		assertEquals(0xFFE8E8E8, windowColor(s));
		// Storing "1" lets the next tab host read it, so its settings window is built in Holo and
		// starts at black.
		s.themes.setValue("1");
		assertEquals(0xFF000000, windowColor(tab(tabs(), "tab3")));
	}

	/**
	 * The cast holds only while the theme's window background resolves to a GradientDrawable; the
	 * first gradient colour is the one compared.
	 */
	static int windowColor(Activity a) {
		return ((GradientDrawable) a.getWindow().getDecorView().getBackground().getCurrent()).getColors()[0];
	}
}
