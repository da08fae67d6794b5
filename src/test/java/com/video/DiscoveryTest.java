/*
 * Drives the discovery path in one test. Launching the player makes the app ask for SSDPService,
 * which the test creates by hand because Robolectric only records service starts. The test then
 * sends SSDP searches over UDP to port 1900, connects by TCP to port 9999 and joins the PIDISPLAY
 * JGroups group as a peer. Finally it checks that destroying the service frees port 1900, and that
 * an SSDPServer unable to bind ends without an uncaught exception. search builds each request and
 * returns the reply text, or null on timeout.
 */
package com.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** Discovery: SSDP answers, the IP view on port 9999, and the JGroups group. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	@Test
	public void answersSearchShowsIpAndLogsPeers() throws Exception {
		// a SLIDESECOND that isn't a number doesn't stop the start
		Device.settings("SHOWIPWINDOW", "TRUE", "SLIDESECOND", "x", "VIDEOSOURCE", "/sdcard/pidisplay-test/none.png");
		AppHost.launch();
		// A one-element array lets the lambda hand the recorded Intent back out.
		Intent[] asked = new Intent[1];
		Device.until("service asked for", () -> (asked[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService()) != null);
		assertEquals(SSDPService.class.getName(), asked[0].getComponent().getClassName());
		ServiceController<SSDPService> service = Robolectric.buildService(SSDPService.class, asked[0]).create();

		try (DatagramSocket udp = new DatagramSocket()) {
			// With a 1.5 s timeout, search returns null instead of blocking when nothing answers.
			udp.setSoTimeout(1500);
			String answer = null;
			// Retries up to ten times, about 15 s at most, while the server thread starts; the
			// first answer ends the loop.
			for (int i = 0; answer == null && i < 10; i++)
				answer = search(udp, SEARCH);
			assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
			// The reply must give PiSystem's IP and port 8008 in its LOCATION header.
			assertTrue(answer, answer.contains("LOCATION: http://" + PiSystem.IP + ":8008/ssdp/device-desc.xml"));
			// With SHOWIPWINDOW set to TRUE, exactly one IP view is expected by now.
			Device.until("IP view", () -> PiSystem.tvViews.size() == 1);
			// A search for any other service type must get no reply.
			assertNull(search(udp, "ST: urn:other:service:x:1\r\n"));
		}

		// Each TCP connection to port 9999 must add one more IP view.
		new Socket("127.0.0.1", 9999).close();
		Device.until("IP view again", () -> PiSystem.tvViews.size() == 2);

		try (JChannel peer = new JChannel()) {
			// Waits up to 30 s for the group view to list both members, so the message reaches the
			// app.
			peer.connect("PIDISPLAY");
			long end = System.currentTimeMillis() + 30000;
			while (peer.getView().size() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(100);
			// A null destination sends to every member; the app must log the text under tag
			// BLEEPJG.
			peer.send(new Message(null, "hello display"));
			Device.until("peer logged", () -> ShadowLog.getLogsForTag("BLEEPJG").stream()
					.anyMatch(l -> l.msg.contains("hello display")));
		}

		// a search without ST gets no answer, and the next one still does
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.setSoTimeout(1500);
			// An empty header string leaves the request with no ST line.
			assertNull(search(udp, ""));
			assertNotNull(search(udp, SEARCH));
		}
		// stopped, the service lets port 1900 go; with the port taken, a server ends cleanly
		service.destroy();
		// Polls by binding port 1900 itself; try-with-resources closes each probe socket at once,
		// so the probe never keeps the port.
		Device.until("port free", () -> {
			try (DatagramSocket free = new DatagramSocket(1900)) {
				return true;
			} catch (SocketException e) {
				return false;
			}
		});
		// Holding port 1900 makes the new server fail to bind; it must end within 5 s without
		// reaching the handler.
		try (DatagramSocket taken = new DatagramSocket(1900)) {
			SSDPServer server = new SSDPServer(RuntimeEnvironment.getApplication());
			Throwable[] thrown = new Throwable[1];
			server.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
			server.start();
			server.join(5000);
			assertFalse(server.isAlive());
			assertNull(thrown[0]);
		}
	}

	/**
	 * The ST header the app answers; every header line ends in CRLF.
	 */
	static final String SEARCH = "ST: urn:eshine:service:edisplay:1\r\n";

	static String search(DatagramSocket udp, String headers) throws Exception {
		// The given headers go before the blank CRLF line that ends the request; replies longer
		// than 1024 bytes are cut short.
		byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
				+ headers + "\r\n").getBytes(StandardCharsets.UTF_8);
		udp.send(new DatagramPacket(request, request.length, new InetSocketAddress("127.0.0.1", 1900)));
		byte[] buf = new byte[1024];
		DatagramPacket reply = new DatagramPacket(buf, buf.length);
		try {
			udp.receive(reply);
			return new String(buf, 0, reply.getLength(), StandardCharsets.UTF_8);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}
}
