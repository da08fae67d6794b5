/*
 * Covers start-up and media sources. The first test builds a zip of two pictures and a text file
 * and launches the player on it. It checks that the zip is unpacked beside itself, that
 * VIDEOSOURCE is rewritten to the unpacked folder, and that the pictures flip every SLIDESECOND.
 * It then sends message 1 with a single picture, then with a folder holding a video, reaching the
 * private MediaPlayer by reflection, and ends with the uncaught-exception path. The second test
 * checks that both the boot broadcast and DummyActivity start PlayerActivity.
 */
package com.video;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ViewFlipper;

import com.wellpos.pidisplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Start: from boot or DummyActivity; the media named by VIDEOSOURCE, then a picture and a video. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void showsZipAsSlideshowThenPictureThenVideo() throws Exception {
		File dir = Device.folder("/sdcard/pidisplay-test/start");
		File zip = new File(dir, "media.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : new String[] {"a.png", "b.jpg", "notes/readme.txt"}) {
			out.putNextEntry(new ZipEntry(name));
			// The text entry gets plain bytes and both picture entries get PNG bytes, b.jpg
			// included; the flipper count of 2 below shows that the text file is unpacked but not
			// shown.
			out.write(name.endsWith(".txt") ? "text".getBytes() : Device.png(40, 30));
		}
		out.close();
		// PORT is /dev/null, so the serial side has a device to open but no frames to read.
		Device.settings("VIDEOSOURCE", zip.getPath(), "SLIDESECOND", "3", "PORT", "/dev/null");

		PlayerActivity player = AppHost.launch();
		ViewFlipper flipper = (ViewFlipper) player.findViewById(R.id.flipper1);
		Device.until("slideshow", () -> flipper.getChildCount() > 0);

		// Keeps entries whose names start with "media" and do not end in ".zip", so exactly one
		// match means exactly one unpacked folder.
		File[] unzipped = dir.listFiles((d, n) -> n.startsWith("media") && !n.endsWith(".zip"));
		assertEquals(1, unzipped.length);
		assertTrue(new File(unzipped[0], "notes/readme.txt").exists());
		// The stored source is the folder path with a trailing slash, the same form the test sends
		// for the video folder below.
		assertEquals(unzipped[0].getAbsolutePath() + "/", Device.setting("VIDEOSOURCE"));
		// the two pictures flip every SLIDESECOND seconds
		assertEquals(2, flipper.getChildCount());
		assertTrue(flipper.isFlipping());
		assertEquals(0, flipper.getDisplayedChild());
		// Advancing the main looper's clock by the 3 seconds of SLIDESECOND moves the flipper from
		// child 0 to child 1.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(1, flipper.getDisplayedChild());

		// one picture
		File picture = new File(unzipped[0], "a.png");
		// A what-1 message carrying a path switches the source; the flipper then holds one child,
		// and the setting is updated to that path.
		player.viewHandler.obtainMessage(1, picture.getPath()).sendToTarget();
		Device.until("one picture", () -> flipper.getChildCount() == 1);
		assertEquals(picture.getPath(), Device.setting("VIDEOSOURCE"));

		// a folder holding a video plays it
		File videos = Device.folder("/sdcard/pidisplay-test/start-video");
		File video = new File(videos, "clip.mp4");
		// Sixteen zero bytes are enough, since ShadowMediaPlayer simulates playback from the
		// registered info rather than decoding the file.
		Files.write(video.toPath(), new byte[16]);
		// ShadowMediaPlayer needs MediaInfo registered for a data source before it will prepare
		// it; here the duration is 5000 ms and the preparation delay is 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.svfPlayer);
		player.viewHandler.obtainMessage(1, videos.getPath() + "/").sendToTarget();
		Device.until("video view", () -> surface.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, flipper.getVisibility());
		// Reads the private field named "player" by reflection, so renaming that field breaks this
		// test.
		Field field = PlayerActivity.class.getDeclaredField("player");
		field.setAccessible(true);
		MediaPlayer mediaPlayer = (MediaPlayer) field.get(player);
		Device.until("video playing", mediaPlayer::isPlaying);

		// an uncaught exception points the source at the media folder and ends the process
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		crash.start();
		crash.join();
		assertEquals("/sdcard/posmedia/", Device.setting("VIDEOSOURCE"));
		// ShadowProcess records the pid passed to killProcess instead of ending the test JVM,
		// which is what lets this assertion run.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void bootAndDummyActivityStartPlayer() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the queued broadcast so the receiver has started the activity before the queue is
		// read.
		ShadowLooper.idleMainLooper();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent started = app.getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		// A start from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, which this checks was
		// set.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class).setup().get();
		assertEquals(PlayerActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		// DummyActivity must finish itself once it has started the player.
		assertTrue(dummy.isFinishing());
	}
}
