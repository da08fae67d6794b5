/*
 * Serves two files from MockWebServer on port 80 of this machine and presses the settings screen's
 * buttons against it. The dispatcher answers shop-test.jpg with the media bytes and pidisplay.apk
 * with text that is not an APK; any other path gets 404. Each test then checks VIDEOSOURCE, the
 * files under /sdcard, the progress dialog and the toast.
 */
package com.video;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Download media and Update APK from the settings screen, against their hosts on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTasksTest {
	final MockWebServer server = new MockWebServer();
	/**
	 * 20,000 zero bytes; the test sets one byte, so an all-zero file of the same length fails the
	 * comparison.
	 */
	final byte[] media = new byte[20000];
	SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				switch (request.getPath()) {
				case "/shop-test.jpg":
					return new MockResponse().setBody(new Buffer().write(media));
				case "/pidisplay.apk":
					return new MockResponse().setBody("not this app's archive");
				default:
					return new MockResponse().setResponseCode(404);
				}
			}
		});
		// A fixed port, so setUp fails if another program holds port 80.
		server.start(InetAddress.getByName("127.0.0.1"), 80);
		// setup() brings the settings activity to the resumed state, so its buttons can be
		// clicked.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void downloadMediaSetsSourceAndMissingFileChangesNothing() throws Exception {
		media[7] = 7;
		Device.settings("DLNAME2", "shop-test.jpg", "VIDEOSOURCE", "/sdcard/before.png");
		Device.click(settings, "Download Media");
		// The click must show a ProgressDialog at once, while the download is still running.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Success shows as VIDEOSOURCE switching to the downloaded file's /sdcard path, after
		// which the dialog must be gone.
		Device.until("downloaded", () -> "/sdcard/shop-test.jpg".equals(Device.setting("VIDEOSOURCE")));
		assertArrayEquals(media, Files.readAllBytes(new File("/sdcard/shop-test.jpg").toPath()));
		assertFalse(progress.isShowing());

		// missing.jpg gets a 404, so VIDEOSOURCE must stay as it was and no file may be left
		// behind.
		Device.settings("DLNAME2", "missing.jpg", "VIDEOSOURCE", "/sdcard/before.png");
		Device.click(settings, "Download Media");
		Dialog again = ShadowDialog.getLatestDialog();
		Device.until("done", () -> !again.isShowing());
		assertEquals("/sdcard/before.png", Device.setting("VIDEOSOURCE"));
		assertFalse(new File("/sdcard/missing.jpg").exists());
	}

	@Test
	public void updateApkRefusesArchiveThatIsNotThisApp() throws Exception {
		Device.click(settings, "Update APK");
		// The download itself succeeds and its bytes stay at /sdcard/epos/pidisplay.apk, but the
		// app must reject them with this toast.
		Device.until("refused", () -> "Download Failed!!!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("not this app's archive", new String(Files.readAllBytes(new File("/sdcard/epos/pidisplay.apk").toPath())));
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
		// Removes the downloaded file, so the next test starts without it.
		new File("/sdcard/shop-test.jpg").delete();
	}
}
