/*
 * Calls static helpers directly and checks their results: StringUtils padding, cutting and
 * byte-based chopping, FileUtil's name match and folder emptying, and the settings that two shop
 * presets write. It also checks the printed output of two main programs, captured by swapping
 * System.out.
 */
package com.video;

import static org.junit.Assert.*;

import com.video.util.BoomUtils;
import com.video.util.F1Utils;
import com.video.util.FileUtil;
import com.video.util.StringUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/** The library calls, and the two small programs with main. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Kept, so that run and restore can put the real console back.
	 */
	final PrintStream console = System.out;

	@Test
	public void adjustsByBytesAndCsvMode() {
		// leftAdjust pads on the right and cuts longer text from the end, so abcdef at width 3
		// gives abc; rightAdjust keeps the last characters, so 12345 gives 345.
		assertEquals("ab   ", StringUtils.leftAdjust("ab", 5));
		assertEquals("abc", StringUtils.leftAdjust("abcdef", 3));
		assertEquals("345", StringUtils.rightAdjust("12345", 3));
		// The pound sign takes two columns, so the six-character text is padded to 12 with five
		// spaces, not six.
		assertEquals("     \u00a312.50", StringUtils.rightAdjust("\u00a312.50", 12));
		assertEquals("  ab   ", StringUtils.centerAdjust("ab", 7));
		// Chopping counts the pound sign as two bytes: five of them within 4 bytes keep two, and
		// two within 3 bytes keep one rather than splitting a character.
		assertEquals("\u00a3\u00a3", StringUtils.chopForBytes("\u00a3\u00a3\u00a3\u00a3\u00a3", 4));
		assertEquals("\u00a3", StringUtils.chopForBytes("\u00a3\u00a3", 3));
		// a£b gives 2, so the pound sign is not counted.
		assertEquals(2, StringUtils.getAlphaLength("a\u00a3b"));
		// CSVMODE is static, so finally resets it for later tests; in CSV mode a comma replaces
		// the padding, after the text or before it.
		StringUtils.CSVMODE = true;
		try {
			assertEquals("x,", StringUtils.leftAdjust("x", 5));
			assertEquals(",x", StringUtils.rightAdjust("x", 5));
		} finally {
			StringUtils.CSVMODE = false;
		}
	}

	@Test
	public void fileUtilMatchesVideoNamesAndEmptiesFolder() throws Exception {
		assertTrue(FileUtil.isPathName("clip.MP4"));
		// The match is on the ending, so an extra .txt suffix fails.
		assertFalse(FileUtil.isPathName("clip.mp4.txt"));
		File dir = new File(System.getProperty("java.io.tmpdir"), "fileutil-" + System.nanoTime());
		// On a folder that does not exist, deleteFiles creates it.
		FileUtil.deleteFiles(dir.getPath());
		assertTrue(dir.isDirectory());
		new File(dir, "a.jpg").createNewFile();
		new File(dir, "sub").mkdir();
		new File(dir, "sub/b.jpg").createNewFile();
		FileUtil.deleteFiles(dir.getPath());
		// The top-level file goes and the sub folder stays.
		assertArrayEquals(new String[] {"sub"}, dir.list());
	}

	@Test
	public void shopPresetsWriteTheirSettings() {
		// Both presets write the same settings, so the second call's values replace the first's.
		BoomUtils.updatePreference(RuntimeEnvironment.getApplication());
		assertEquals("\u00a3", Device.setting("CURRENCY"));
		assertEquals("fusion.jpg", Device.setting("VIDEOSOURCE"));
		F1Utils.updatePreference(RuntimeEnvironment.getApplication());
		assertEquals("\u20bd", Device.setting("CURRENCY"));
		assertEquals("f.flv", Device.setting("DLNAME2"));
		assertEquals("/sdcard/f.flv", Device.setting("VIDEOSOURCE"));
	}

	@Test
	public void mainsPrintTheirResults() {
		String out = run(() -> com.video.Test.main(new String[0]));
		assertTrue(out, out.contains("1:pint whatever:4.0"));
		assertTrue(out, out.contains("2:VOID pint whatever:-4.0"));
		assertTrue(out, out.contains("m.obj.toString() = 15.30"));
		out = run(() -> com.video.util.test.main(new String[0]));
		assertTrue(out, out.contains("<$123$456"));
	}

	String run(Runnable program) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// An autoflush stream, so every println is in bytes before they are read.
		System.setOut(new PrintStream(bytes, true));
		try {
			program.run();
		} finally {
			// Restores the console even if the program throws; restore after each test does the
			// same if a test fails outside run.
			System.setOut(console);
		}
		return bytes.toString();
	}

	@After
	public void restore() {
		System.setOut(console);
	}
}
