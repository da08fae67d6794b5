package com.video;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.wellpos.pidisplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Till order over TCP port 9200: one line a connection, to the overlay. */
@RunWith(RobolectricTestRunner.class)
public class TcpOrderTest {

	@Test
	public void orderLineReachesOverlay() throws Exception {
		Device.settings("VIDEOSOURCE", "/sdcard/pidisplay-test/none.png");
		PlayerActivity player = AppHost.launch();
		ListView list = (ListView) player.findViewById(R.id.tipList);
		TextView message = (TextView) player.findViewById(R.id.tipMessage);

		send(SerialOrderTest.ORDER);
		Device.until("order shown", () -> list.getAdapter().getCount() == 2);
		assertEquals("$12.50", ((TextView) player.findViewById(R.id.tipTotal)).getText().toString());

		send("PAID BY MASTERCARD");
		Device.until("card shown", () -> message.getText().toString().equals("MASTERCARD"));
	}

	static void send(String line) throws Exception {
		// Retries on ConnectException while the player's listener may not be up yet: i runs from
		// 0, so the rethrow comes on the 52nd failure, after 51 pauses of 100 ms (about 5.1 s).
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", 9200)) {
				OutputStream out = socket.getOutputStream();
				// The newline ends the line, and closing the socket through try-with-resources
				// ends the connection.
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				return;
			} catch (java.net.ConnectException e) {
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}
