/*
 * Writes fixed display settings into the app's default shared preferences: two decimal places, a
 * currency sign, and the same image name for both DLNAME2 and VIDEOSOURCE.
 */
package com.video.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BoomUtils {
	public static void updatePreference(Context con) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
		// Each key gets its own editor and apply() call, which saves asynchronously.
		sp.edit().putString("DECIMAL","2").apply();
		sp.edit().putString("CURRENCY","\u00a3").apply();
		sp.edit().putString("DLNAME2","fusion.jpg").apply();
		sp.edit().putString("VIDEOSOURCE","fusion.jpg").apply();
	}
}
