/*
 * Applies the theme chosen in the default preferences under "s_theme", a string index into the
 * theme array.
 */
package com.lanvozo.cartoon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class ThemeHelper {
	Context context;
	SharedPreferences sp;

	ThemeHelper(Context context) {
		this.context = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// 调整主体
	void setTheme() {
		int theme_id = Integer.parseInt(sp.getString("s_theme", "0"));
		// On these older SDK levels, a stored index below 2 leaves the context's current theme in
		// place.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {

			if (theme_id >= 2) {
				context.setTheme(ThemeHelper.theme[theme_id]);
			}

		} else {
			context.setTheme(ThemeHelper.theme[theme_id]);
		}

	}

	// 主体选项
	public static int theme[] = { android.R.style.Theme_Holo_Light,
			android.R.style.Theme_Holo};
}
