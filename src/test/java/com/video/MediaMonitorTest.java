/*
 * Checks that writing a file into /sdcard/posmedia after the player is launched produces a
 * "somthing changed" entry under the PIDISPLAY log tag, which the test reads back through
 * Robolectric's ShadowLog.
 */
package com.video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** POSMediaMonitor reports changes in the media folder to the player. */
@RunWith(RobolectricTestRunner.class)
public class MediaMonitorTest {

	@Test
	public void fileWrittenIntoMediaFolderReachesPlayer() throws Exception {
		Device.settings("VIDEOSOURCE", "/sdcard/pidisplay-test/none.png");
		AppHost.launch();
		Files.write(new File("/sdcard/posmedia/monitor-test.txt").toPath(), "x".getBytes());
		// The entry is matched with equals, so the monitor's log text must be exactly this string,
		// spelling included.
		Device.until("fileChanged", () -> ShadowLog.getLogsForTag("PIDISPLAY").stream()
				.anyMatch(l -> l.msg.equals("somthing changed")));
	}
}
