/*
 * Tests Tip directly on a bare Activity, finding its views through that activity. Each message is
 * posted to Tip's handler, and the main looper is drained right away, so its effects can be
 * asserted straight after. The first test walks through message codes for lines, total, tender,
 * change, free text and reset. The second test covers when show may bring a hidden overlay back.
 */
package com.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.video.util.Orderitem;
import com.wellpos.pidisplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The overlay's rules for the till's messages, and for hiding. */
@RunWith(RobolectricTestRunner.class)
public class TipTest {
	Activity activity;
	Tip tip;
	View overlay;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		tip = new Tip(activity, false);
		overlay = (View) activity.findViewById(R.id.tipList).getParent();
	}

	void send(int what, Object obj) {
		tip.handler.obtainMessage(what, obj).sendToTarget();
		// Idling the main looper runs the posted message before the caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void linesTotalTenderChangeAndReset() {
		assertEquals(View.GONE, overlay.getVisibility());
		Orderitem oi = new Orderitem();
		oi.name = "Tea";
		send(1, oi);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// A what-1 payload that is not an Orderitem is ignored, so the count stays at 1.
		send(1, "not an item");
		assertEquals(1, tip.listAdapter.getCount());
		send(0, "3.20");
		assertEquals("$3.20", text(R.id.tipTotal));
		// "CASH,5.00" is split at the comma into a tender name and an amount, giving "CASH $5.00".
		send(8, "CASH,5.00");
		assertEquals("CASH $5.00", text(R.id.tipMessage));
		send(9, "1.80");
		assertEquals("CHANGE $1.80", text(R.id.tipMessage));
		// An unrecognized code shows its text as it stands.
		send(-999, "MASTERCARD");
		assertEquals("MASTERCARD", text(R.id.tipMessage));

		// Code -1 empties the list, blanks the total and hides the overlay.
		send(-1, null);
		assertEquals(0, tip.listAdapter.getCount());
		assertEquals("", text(R.id.tipTotal));
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void hiddenUntilNoNeedHideOrNewData() {
		send(0, "1.00");
		// Once show(true) has hidden the overlay, show(false) alone does not bring it back; only
		// after setNoNeedHide does it.
		tip.show(true);
		assertEquals(View.GONE, overlay.getVisibility());
		tip.show(false);
		assertEquals(View.GONE, overlay.getVisibility());
		tip.setNoNeedHide();
		tip.show(false);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		tip.show(true);
		// New data (code 9) shows the overlay again after show(true).
		send(9, "0.50");
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}
}
