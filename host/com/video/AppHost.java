/*
 * Runs the app under Robolectric as a long host session rather than a check. Settings come from
 * pref.* system properties, then the player is launched. The main looper is then pumped in 50 ms
 * steps, and each requested SSDPService is created, until host.seconds elapse. The tests reuse
 * launch to get a player whose window is visible and whose surface exists.
 */
package com.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.wellpos.pidisplay.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host here: does what Android does for the app (settings, launch, window, surface,
 * services, looper) under Robolectric, for -Dhost.seconds seconds. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Set before the loop, so a pref.FTPIP property overrides it.
		settings.putString("FTPIP", "127.0.0.1");
		// Each pref.KEY property becomes setting KEY; for example -Dpref.FTPPWD=x stores "x" under
		// FTPPWD.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (!name.startsWith("pref."))
				continue;
			String key = name.substring("pref.".length());
			// HTTPS is stored as a boolean; any value other than true, in any letter case, gives
			// false.
			if (key.equals("HTTPS"))
				settings.putBoolean(key, Boolean.parseBoolean(System.getProperty(name)));
			else
				settings.putString(key, System.getProperty(name));
		}
		// commit writes synchronously, so the values are stored before launch.
		settings.commit();
		// the device's video decoder plays any file for five seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

		launch();
		// Defaults to 300 s; -Dhost.seconds=60 ends the loop after 60,000 ms.
		long end = System.currentTimeMillis() + Long.getLong("host.seconds", 300) * 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent service;
			// Robolectric only records started services; this drains the queue, creating
			// SSDPService and dropping any other service.
			while ((service = shadowOf(app).getNextStartedService()) != null)
				if (service.getComponent().getClassName().equals(SSDPService.class.getName()))
					Robolectric.buildService(SSDPService.class, service).create();
			Thread.sleep(50);
		}
	}

	/** Starts the player as the launcher does; shows its window and makes its video surface. */
	static PlayerActivity launch() {
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		// A hidden ViewRootImpl method, called by reflection, marks the window visible as the
		// window manager would.
		ReflectionHelpers.callInstanceMethod(player.getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		// ShadowSurfaceView makes no real surface, so surfaceCreated is sent by hand to every
		// callback the player registered on the fake holder.
		SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(player.findViewById(R.id.svfPlayer)))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
			callback.surfaceCreated(holder);
		return player;
	}
}
