package com.video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Test helpers: settings as a person sets them, the main looper run until something shows, pictures. */
final class Device {
	static void settings(String... keyValues) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2)
			ed.putString(keyValues[i], keyValues[i + 1]);
		ed.commit();
	}

	/** Clicks the button that shows this text, as a person would. */
	static void click(Activity activity, String text) {
		Button button = find(activity.getWindow().getDecorView(), text);
		if (button == null)
			fail("no button " + text);
		button.performClick();
	}

	private static Button find(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static String setting(String key) {
		return PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).getString(key, null);
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting: " + what);
	}

	/** A PNG of random pixels, so that it doesn't compress. */
	static byte[] png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(width);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** An empty folder under /sdcard for one test. */
	static File folder(String path) {
		File dir = new File(path);
		deleteTree(dir);
		dir.mkdirs();
		return dir;
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
