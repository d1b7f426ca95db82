/*
 * Preference screen built from the settings XML. Its three cleanup entries each ask for
 * confirmation and then delete one cache directory on a worker thread, and a Handler dismisses the
 * progress dialog and shows a toast when done. The about entry shows text from an asset and can
 * open an update page. A theme change relaunches the tab host and closes this screen.
 */
package com.lanvozo.cartoon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.File;

import unnamed.LogCatBroadcaster;

public class Settings extends PreferenceActivity {
	SharedPreferences sp;
	// 引用偏好
	static String Sscreen = "s_screen";
	/**
	 * Same key that ThemeHelper reads when applying the theme.
	 */
	static String Stheme = "s_theme";

	// 对象偏好
	ListPreference themes;
	CheckBoxPreference screen;
	ThemeHelper t;

	Preference netcomic;
	Preference localcomic;
	Preference comicinfo;
	Preference address;
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		t = new ThemeHelper(this);
		// Applied before super.onCreate so the inflated preference views use the theme.
		t.setTheme();
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		screen = (CheckBoxPreference) findPreference(Sscreen);
		themes = (ListPreference) findPreference(Stheme);
		netcomic = findPreference("clean_netcomic");
		localcomic = findPreference("clean_localcomic");
		comicinfo = findPreference("clean_comicinfo");
		address = findPreference("s_address");
		// Type 0 clears Formatfa.Comic, 1 clears Formatfa.LocalCache, and 2 clears
		// Formatfa.NetPage.
		netcomic.setOnPreferenceClickListener(new cleanlistener(0));
		localcomic.setOnPreferenceClickListener(new cleanlistener(1));
		comicinfo.setOnPreferenceClickListener(new cleanlistener(2));
		address.setOnPreferenceClickListener(new AboutClickListener());
		themes.setOnPreferenceChangeListener(new ThemeChangeListener());
	}

	@Override
	protected void onResume() {
		// Read on every resume, so the checkbox shows the stored screen setting.
		sp = getPreferenceScreen().getSharedPreferences();
		screen.setChecked(sp.getBoolean(Sscreen, false));
		super.onResume();
	}

	class cleanlistener implements Preference.OnPreferenceClickListener {
		int type;

		cleanlistener(int type) {
			this.type = type;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Settings.this);
			builder.setMessage("是否清理,清理后再次查看时要重新从网络下载>_<");
			builder.setTitle("ℹ清理•_•");
			builder.setPositiveButton("清理", new ConfirmCleanListener());
			builder.setNegativeButton("取消", null);
			builder.show();
			return false;
		}

		class ConfirmCleanListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stored in the shared pd field because CleanResultHandler dismisses it from the
				// main thread.
				pd = ProgressDialog.show(Settings.this, "请稍后..", "+_+清理中..");
				new Thread(new CleanTask()).start();
			}

			class CleanTask implements Runnable {
				@Override
				public void run() {
					if (type == 0)
						FormatFaUtils.deletedir(new File(Formatfa.Comic));
					if (type == 1)
						FormatFaUtils.deletedir(new File(Formatfa.LocalCache));
					if (type == 2)
						FormatFaUtils.deletedir(new File(Formatfa.NetPage));
					// Sent even for a type outside 0–2, so the dialog is still dismissed.
					clearh.sendEmptyMessage(1);
				}
			}
		}
	}

	Handler clearh = new CleanResultHandler();

	class CleanResultHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				pd.dismiss();
				Toast.makeText(Settings.this, "没有了(ಥ_ಥ)", 2000).show();
			}
			super.handleMessage(msg);
		}
	}

	class AboutClickListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String abouts = FormatFaUtils.getAssetsString(Settings.this, "guanyu.txt");
			Formatfa.Fdialog(Settings.this, "关于", abouts, "确定", "更新", null,
					new AboutUpdateListener());

			return false;
		}

		class AboutUpdateListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the update page in whatever app handles ACTION_VIEW.
				Uri uri = Uri.parse("http://www.pgyer.com/example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		}
	}

	class ThemeChangeListener implements
			Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Recreating the tab host recreates its tab activities, and each applies the stored
			// theme in onCreate.
			Intent intent = new Intent();
			intent.setClass(Settings.this, TabHostMainActivity.class);
			startActivity(intent);
			Settings.this.finish();
			// Returning true lets the preference store the new value.
			return true;
		}

	}

}
