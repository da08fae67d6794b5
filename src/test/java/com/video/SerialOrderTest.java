/*
 * Feeds the player's serial input through a temporary file named by the PORT setting, appending
 * frames to it while the player runs. A !S!…!E! frame carries an order as JSON, which must fill
 * the overlay's list, total and tender lines, and a !B!…!E! frame carries a Base64 PNG for the tip
 * image. Counts of CommLogs entries show how many reads and final values were logged. The last
 * step times the overlay's hiding against DISMISSSECOND.
 */
package com.video;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.video.util.MyListAdapter;
import com.wellpos.pidisplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

/** Till order on the serial port: frames reach the overlay, which hides after DISMISSSECOND seconds. */
@RunWith(RobolectricTestRunner.class)
public class SerialOrderTest {
	/**
	 * Two lines and one cash tender: 5.0 + 7.5 gives the 12.5 total, and these numbers give the
	 * expected "$12.50" and "CASH $20.00" texts; TcpOrderTest sends the same order.
	 */
	static final String ORDER = "{\"orderitems\":[{\"name\":\"Coffee\",\"qty\":2,\"linetotal\":5.0},"
			+ "{\"name\":\"Cake\",\"qty\":1,\"linetotal\":7.5}],\"orderTotal\":12.5,"
			+ "\"orderTenders\":[{\"name\":\"CASH\",\"total\":20.0}]}";

	static long comm(String text) {
		// Streams under the list's own lock, so the count is not taken while a writer synchronized
		// on the same list is adding to it.
		synchronized (CommLogs.logs) {
			return CommLogs.logs.stream().filter(l -> l.contains(text)).count();
		}
	}

	@Test
	public void framesShowOrderAndPictureThenOverlayHides() throws Exception {
		// The file starts empty, so nothing arrives on the port until the test appends a frame.
		File port = File.createTempFile("ttyS", null);
		// DISMISSSECOND of 2 is what the closing timing check measures against; the missing
		// VIDEOSOURCE file gives the placeholder picture checked below.
		Device.settings("PORT", port.getPath(), "DISMISSSECOND", "2", "VIDEOSOURCE", "/sdcard/pidisplay-test/none.png");
		PlayerActivity player = AppHost.launch();

		// no such source: the placeholder picture
		ViewFlipper flipper = (ViewFlipper) player.findViewById(R.id.flipper1);
		assertEquals(View.VISIBLE, flipper.getVisibility());
		assertNotNull(((ImageView) flipper.getChildAt(0)).getDrawable());

		View overlay = (View) player.findViewById(R.id.tipList).getParent();
		MyListAdapter items = (MyListAdapter) ((ListView) player.findViewById(R.id.tipList)).getAdapter();
		Files.write(port.toPath(), ("!S!" + ORDER + "!E!").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Device.until("order shown", () -> items.getCount() == 2 && overlay.getVisibility() == View.VISIBLE);
		assertEquals("Coffee", items.datas.get(0).name);
		assertEquals(2, items.datas.get(0).qty);
		assertEquals(7.5, items.datas.get(1).total, 0);
		// The total and the tender line are printed with a dollar sign and two decimals, so 12.5
		// becomes "$12.50" and CASH 20.0 becomes "CASH $20.00".
		assertEquals("$12.50", ((TextView) player.findViewById(R.id.tipTotal)).getText().toString());
		assertEquals("CASH $20.00", ((TextView) player.findViewById(R.id.tipMessage)).getText().toString());
		View row = items.getView(1, null, null);
		// Row text is formatted: the name gets a leading space, and the line total is
		// right-aligned to 12 characters, so "$7.50" (5 characters) gets 7 spaces in front.
		assertEquals(" Cake", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("       $7.50", ((TextView) row.findViewById(R.id.ttl)).getText().toString());

		// a chunk with no start marker after a frame doesn't send the frame again
		Files.write(port.toPath(), " ".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// CommLogs is not cleared here, so exactly one "[read  ]" entry means the lone space was
		// the only chunk logged as a read so far.
		Device.until("chunk read", () -> comm("[read  ]") == 1);

		// a picture bigger than one read of the port
		String picture = Base64.getEncoder().encodeToString(Device.png(48, 48));
		// Guards the premise of this step: if the encoded picture fitted in 4096 characters, the
		// split-frame case would not be exercised.
		assertTrue(picture.length() > 4096);
		Files.write(port.toPath(), ("!B!" + picture + "!E!").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		ImageView image = (ImageView) player.findViewById(R.id.tipImage);
		Device.until("picture shown", () -> image.getVisibility() == View.VISIBLE);
		assertEquals(48, image.getDrawable().getIntrinsicWidth());
		// Two final values: one for the order frame and one for the picture frame; the space chunk
		// added none.
		assertEquals(2, comm("[final val : "));
		long shown = System.currentTimeMillis();

		Device.until("overlay hidden", () -> overlay.getVisibility() == View.GONE);
		// 1500 ms leaves slack below the 2-second setting for time spent before shown was taken.
		assertTrue(System.currentTimeMillis() - shown > 1500);
	}
}
