/*
 * Writes the same four preference keys as BoomUtils with other values: zero decimal places, a
 * different currency sign, and a video file name plus its full path.
 */
package com.video.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class F1Utils {
	public static void updatePreference(Context con) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
		sp.edit().putString("DECIMAL","0").apply();
		sp.edit().putString("CURRENCY","\u20bd").apply();
		sp.edit().putString("DLNAME2","f.flv").apply();
		sp.edit().putString("VIDEOSOURCE","/sdcard/f.flv").apply();
	}
}
