/*
 * Runs MockFtpServer's fake server on port 21, with two PNGs in the terminal folder and one in the
 * store folder. The player is launched with FTP settings and a one-second poll. The test checks
 * that the first poll downloads the terminal folder into patha and points VIDEOSOURCE there, and
 * that a later poll logs no change. After the password in PlayerActivity is changed, the login
 * must fail and a new file must not be fetched. Progress is read from FTPLogs.logs, which is
 * copied into a fresh list on each read.
 */
package com.video;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.ViewFlipper;

import com.wellpos.pidisplay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** Media sync over FTP (HTTPS off) from an FTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FtpSyncTest {
	static final String TERMINAL = "/posmedia/demosite/1/1";
	final FakeFtpServer ftp = new FakeFtpServer();
	final UnixFakeFileSystem files = new UnixFakeFileSystem();

	@Test
	public void downloadsTerminalFolderOnceAndNotWithWrongPassword() throws Exception {
		files.add(new DirectoryEntry(TERMINAL));
		add("a.jpg", Device.png(30, 20));
		add("b.png", Device.png(20, 30));
		// the store's default folder, which the terminal's folder stands over
		FileEntry store = new FileEntry("/posmedia/demosite/1/0/s.jpg");
		store.setContents(Device.png(10, 20));
		files.add(store);
		ftp.setFileSystem(files);
		ftp.setSystemName("UNIX");
		// The only account; its password matches FTPPWD below and its home folder is the root.
		ftp.addUserAccount(new UserAccount("mediauser", "secret", "/"));
		ftp.setServerControlPort(21);
		ftp.start();

		Device.folder("/sdcard/posmedia");
		Device.settings("VIDEOSOURCE", "/sdcard/pidisplay-test/none.png", "FTPIP", "127.0.0.1",
				"FTPPWD", "secret", "FTPPOLLSECONDS", "1");
		// HTTPS is a boolean, so it is written apart from Device.settings, which stores only
		// strings.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("HTTPS", false).commit();
		PlayerActivity player = AppHost.launch();
		ViewFlipper flipper = (ViewFlipper) player.findViewById(R.id.flipper1);

		// Two flipper children means only a.jpg and b.png were shown, not the store folder's
		// s.jpg.
		Device.until("pictures shown", () -> "/sdcard/posmedia/patha/".equals(Device.setting("VIDEOSOURCE")));
		assertEquals(2, flipper.getChildCount());
		assertTrue(new File("/sdcard/posmedia/patha/a.jpg").exists());
		assertTrue(log("FTP LOGIN STATUS:true"));
		assertTrue(log("Contents Changed Need Download New Contents"));

		// With nothing changed on the server, the next poll must log no change and keep
		// VIDEOSOURCE.
		Device.until("next poll", () -> log("Content No Change"));
		assertEquals("/sdcard/posmedia/patha/", Device.setting("VIDEOSOURCE"));
		// Waits until a poll ends in its sleep, so the password and file change fall between
		// polls.
		Device.until("poll over", () -> lastLog().contains("SLEEP"));
		// Changing the static field directly makes the next login fail while c.jpg waits on the
		// server.
		PlayerActivity.FTP_PASSWORD = "wrong";
		add("c.jpg", Device.png(10, 10));
		Device.until("refused", () -> log("FTP LOGIN STATUS:false"));
		Device.until("refused again", () -> lastLog().contains("SLEEP"));
		assertEquals("/sdcard/posmedia/patha/", Device.setting("VIDEOSOURCE"));
		// After the refused login, c.jpg must not exist in pathb.
		assertFalse(new File("/sdcard/posmedia/pathb/c.jpg").exists());
	}

	void add(String name, byte[] content) {
		FileEntry entry = new FileEntry(TERMINAL + "/" + name);
		entry.setContents(content);
		files.add(entry);
	}

	static String lastLog() {
		ArrayList<String> logs = new ArrayList<String>(FTPLogs.logs);
		// String.valueOf turns a null entry into "null" instead of failing.
		return logs.isEmpty() ? "" : String.valueOf(logs.get(logs.size() - 1));
	}

	static boolean log(String text) {
		// Matches any entry that ends with a space followed by the text, whatever comes before it.
		return new ArrayList<String>(FTPLogs.logs).stream().anyMatch(l -> String.valueOf(l).endsWith(" " + text));
	}

	@After
	public void stop() {
		ftp.stop();
	}
}
