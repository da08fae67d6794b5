/*
 * Serves the media API over HTTPS from MockWebServer on port 443, using a generated certificate
 * for the media host name. trust makes that certificate the JVM's default trust store before the
 * app launches. The dispatcher counts getmedia checks and answers terminal 1 with the current
 * answer, giving status 0 to any other terminal; every other request counts as a download. The
 * test checks that a new lastupdatetime downloads both files into patha and shrinks the picture.
 * It also checks that the same time again, or status 0, downloads nothing more.
 */
package com.video;

import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/** Media sync over HTTPS: the media API on this machine, trusted for this run. */
@RunWith(RobolectricTestRunner.class)
public class HttpsSyncTest {
	static final String HOST = "demosite.m.mediahost.example";
	final MockWebServer server = new MockWebServer();
	/**
	 * volatile because the test thread replaces it while MockWebServer's threads read it.
	 */
	volatile String answer;
	/**
	 * Atomic, because the dispatcher updates the counters on server threads.
	 */
	final AtomicInteger checks = new AtomicInteger();
	final AtomicInteger downloads = new AtomicInteger();

	@Test
	public void newTimestampDownloadsIntoOtherFolderThenNothing() throws Exception {
		// 1600 px wide, so that the app has to shrink it to 1280 px.
		byte[] picture = Device.png(1600, 100);
		byte[] video = new byte[3000];
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
		trust(certificate);
		// The second argument, tunnelProxy, is false, so clients connect straight to the TLS
		// server.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.startsWith("/api_v1/posmedia/getmedia?")) {
					checks.incrementAndGet();
					// Only a query ending in terminal_id=1 gets the current answer; every getmedia
					// request is counted, whatever its terminal.
					return new MockResponse().setBody(path.endsWith("terminal_id=1") ? answer : "{\"status\":0}");
				}
				downloads.incrementAndGet();
				// A path ending in .JPG, matched with case, gets the picture; any other path gets
				// the video bytes.
				return new MockResponse().setBody(new Buffer().write(path.endsWith(".JPG") ? picture : video));
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 443);
		// Status 1 with a time not yet stored marks new media; the files list holds one picture
		// URL and one video URL.
		answer = "{\"status\":1,\"lastupdatetime\":\"2026-12-01 10:00\",\"files\":[\"https://" + HOST
				+ "/media/Shop.JPG\",\"https://" + HOST + "/media/clip.mp4\"]}";

		Device.folder("/sdcard/posmedia");
		Device.settings("VIDEOSOURCE", "/sdcard/pidisplay-test/none.png", "WBOPOLLSEC", "1");
		AppHost.launch();
		Device.until("new media shown", () -> "/sdcard/posmedia/patha/".equals(Device.setting("VIDEOSOURCE")));
		// The stored WBOLASTDL must now equal the answer's lastupdatetime.
		assertEquals("2026-12-01 10:00", Device.setting("WBOLASTDL"));
		assertArrayEquals(video, Files.readAllBytes(new File("/sdcard/posmedia/patha/clip.mp4").toPath()));
		BufferedImage shrunk = ImageIO.read(new ByteArrayInputStream(
				Files.readAllBytes(new File("/sdcard/posmedia/patha/shop.jpg").toPath())));
		assertEquals(1280, shrunk.getWidth());
		// Two downloads: one for the picture and one for the video.
		assertEquals(2, downloads.get());

		// the same lastupdatetime again: nothing
		int seen = checks.get();
		// Waits for at least six more getmedia requests; the download count must still be 2.
		Device.until("two more polls", () -> checks.get() >= seen + 6);
		assertEquals(2, downloads.get());

		// status 0: nothing, whatever the time
		answer = answer.replace("\"status\":1", "\"status\":0").replace("10:00", "11:00");
		// The answer now has a later time, but status 0 must stop any download and leave WBOLASTDL
		// at the old value.
		int seen2 = checks.get();
		Device.until("two more polls", () -> checks.get() >= seen2 + 6);
		assertEquals(2, downloads.get());
		assertEquals("2026-12-01 10:00", Device.setting("WBOLASTDL"));
	}

	static void trust(HeldCertificate certificate) throws Exception {
		// Writes the certificate into a temporary PKCS12 file and points the
		// javax.net.ssl.trustStore properties at it. It runs before the server starts and the app
		// launches, so default TLS setup in this JVM sees it.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("media", certificate.certificate());
		File file = File.createTempFile("trust", ".p12");
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, "changeit".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}
}
