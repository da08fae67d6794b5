/*
 * Provides a case-insensitive media-extension check on a path name, and a helper that makes sure a
 * directory exists and then empties it.
 */
package com.video.util;

import android.util.Log;

import java.io.File;
import java.util.regex.Pattern;

public class FileUtil {

	public static boolean isPathName(String pathName) {
		// Matches only when the whole name ends in a dot and a listed extension: "a.MP4" passes,
		// "a.mp4.bak" does not.
		Pattern p = Pattern.compile(".*\\.(mp4|mp3|flv|wmv|3gp|avi|rmvb)$", Pattern.CASE_INSENSITIVE);
		return p.matcher(pathName).matches();
	}

	public static void deleteFiles(String path){
		File dir = new File(path);
		Log.e("PIDISPLAY","create "+path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Visits only direct children; it does not recurse into subfolders.
		File[] files = dir.listFiles();
		for(int i = 0;i<files.length;i++){
			File f = files[i];
			Log.e("FFTP","delete "+f.getAbsolutePath());
			f.delete();
		}
	}
}
