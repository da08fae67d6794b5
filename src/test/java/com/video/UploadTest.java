package com.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ViewFlipper;

import com.wellpos.pidisplay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Upload over HTTP on port 8088: pictures and zips are shown, an .apk is offered for install. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * One client is shared by every request in the test.
	 */
	final OkHttpClient http = new OkHttpClient();

	@Test
	public void uploadsAreShownOrOffered() throws Exception {
		Device.settings("VIDEOSOURCE", "/sdcard/pidisplay-test/none.png");
		PlayerActivity player = AppHost.launch();
		ViewFlipper flipper = (ViewFlipper) player.findViewById(R.id.flipper1);

		// The "pics/" folder in the part's file name is dropped: the file lands at
		// /sdcard/upload-test.jpg, and that path is the whole response body.
		assertEquals("/sdcard/upload-test.jpg", upload("pics/upload-test.jpg", Device.png(30, 20)));
		assertTrue(new File("/sdcard/upload-test.jpg").exists());
		Device.until("picture shown", () -> "/sdcard/upload-test.jpg".equals(Device.setting("VIDEOSOURCE")));
		assertEquals(1, flipper.getChildCount());

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new String[] {"1.png", "2.png"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(Device.png(20, 20));
			}
		}
		upload("upload-test.zip", zip.toByteArray());
		Device.until("slideshow", () -> flipper.getChildCount() == 2);
		assertTrue(Device.setting("VIDEOSOURCE").startsWith("/sdcard/upload-test"));

		// Only the intent's action, type and path are checked, so two bytes are enough content.
		upload("upload-test.apk", new byte[] {'P', 'K'});
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("/sdcard/upload-test.apk", install.getData().getPath());

		RequestBody noFile = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("note", "no file").build();
		// A form field named "note" and no "file" part, so the server has nothing to save.
		String page = http.newCall(new Request.Builder().url("http://127.0.0.1:8088/").post(noFile).build())
				.execute().body().string();
		// Passing the page as the message prints it if the check fails.
		assertTrue(page, page.contains("<form") && page.contains("type=\"file\""));
	}

	String upload(String name, byte[] content) throws Exception {
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("file", name, RequestBody.create(MediaType.get("application/octet-stream"), content))
				.build();
		return http.newCall(new Request.Builder().url("http://127.0.0.1:8088/").post(body).build())
				.execute().body().string();
	}

	@After
	public void removeUploads() {
		// The name filter catches the picture, the zip, the apk and anything unpacked from the
		// zip; deleteTree is used because some of these may be folders.
		for (File f : new File("/sdcard").listFiles((d, n) -> n.startsWith("upload-test")))
			Device.deleteTree(f);
	}
}
