/*
 * Covers the settings side of the app. A long press on the player's flipper opens a password
 * dialog whose OK starts SettingsActivity only for "1234". The settings screen shows the version,
 * an IPv4 address and preference summaries that follow edits. "Choose App" lists installed
 * packages and stores the one picked, and "Logs" opens a viewer that switches between the FTP and
 * COMM logs. Return and Back both finish settings and raise two PiSystem flags; dialogs and
 * started activities are inspected through Robolectric shadows.
 */
package com.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellpos.pidisplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Settings: the password, the settings screen and its buttons, the log viewer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void longPressAsksPasswordAndOnlyTheRightOneOpensSettings() throws Exception {
		Device.settings("VIDEOSOURCE", "/sdcard/pidisplay-test/none.png");
		PlayerActivity player = AppHost.launch();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// getNextStartedActivity removes the intent it returns, so each null here means that
		// particular attempt, a wrong code or an empty one, started nothing.
		for (String wrong : new String[] {"4321", ""}) {
			enterPassword(player, wrong);
			assertNull(app.getNextStartedActivity());
		}
		// The accepted code is the same value that showsValuesVersionAndIpAndFollowsChanges
		// expects as the PASSWORD summary.
		enterPassword(player, "1234");
		assertEquals(SettingsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Long-clicks the flipper, takes the newest AlertDialog, types into its view and presses OK.
	 * The cast requires the dialog's view to be the EditText itself. Waiting until the dialog has
	 * closed means the next call's getLatestAlertDialog returns a fresh dialog.
	 */
	static void enterPassword(PlayerActivity player, String password) throws Exception {
		player.findViewById(R.id.flipper1).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.until("dialog closed", () -> !dialog.isShowing());
	}

	@Test
	public void showsValuesVersionAndIpAndFollowsChanges() {
		Device.settings("PORT", "/dev/ttyUSB0");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(PiSystem.VERSION, ((TextView) settings.findViewById(R.id.txtVersion)).getText().toString());
		// Only the dotted IPv4 shape is checked, since the actual address depends on the machine's
		// network interfaces.
		assertTrue(((TextView) settings.findViewById(R.id.txtIP)).getText().toString().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
		assertEquals("/dev/ttyUSB0", settings.findPreference("PORT").getSummary());
		assertEquals("1234", settings.findPreference("PASSWORD").getSummary());
		((EditTextPreference) settings.findPreference("SLIDESECOND")).setText("9");
		// Editing the preference must update both its summary and the stored value that
		// Device.setting reads.
		assertEquals("9", settings.findPreference("SLIDESECOND").getSummary());
		assertEquals("9", Device.setting("SLIDESECOND"));
	}

	@Test
	public void chooseAppStoresPickedPackage() {
		// Both packages are installed into Robolectric's package manager, so the chooser has
		// exactly these two to list or filter.
		for (String name : new String[] {"com.android.settings", "com.shop.pos"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Device.click(settings, "Choose App");
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		java.util.List<CharSequence> items = java.util.Arrays.asList(dialog.getItems());
		// com.android.settings must be left out of the chooser while com.shop.pos stays in.
		assertFalse(items.contains("com.android.settings"));
		// The item is clicked by its index in the dialog's own list, so the test does not depend
		// on the order of the items.
		dialog.clickOnItem(items.indexOf("com.shop.pos"));
		assertEquals("com.shop.pos", Device.setting("APP"));
	}

	@Test
	public void logsSwitchBetweenFtpAndCommLog() {
		// The logs are static lists shared by every test in the JVM, and the viewer's first item
		// is checked, so any earlier entries would change what item 0 is.
		FTPLogs.logs.clear();
		FTPLogs.logs.add("ftp step");
		CommLogs.logs.clear();
		CommLogs.logs.add("comm step");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Device.click(settings, "Logs");
		// The viewer is built from the intent that settings started, so it gets whatever that
		// intent carries.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class, intent).setup().get();
		ListView list = (ListView) viewer.findViewById(R.id.log);
		assertEquals("ftp step", list.getAdapter().getItem(0));
		Device.click(viewer, "COMM Log");
		// The same ListView is read after each switch; its adapter must reflect the chosen log.
		assertEquals("comm step", list.getAdapter().getItem(0));
		Device.click(viewer, "FTP Log");
		assertEquals("ftp step", list.getAdapter().getItem(0));
		Device.click(viewer, "Exit");
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void returnAndBackCloseSettings() {
		// Runs once through the Return button and once through Back.
		for (boolean back : new boolean[] {false, true}) {
			// The flags are static and the first round sets them, so without this reset the second
			// round would pass whatever Back did.
			PiSystem.resetPort = false;
			PiSystem.isBackFromSetting = false;
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			if (back)
				settings.onBackPressed();
			else
				Device.click(settings, "Return");
			assertTrue(PiSystem.resetPort && PiSystem.isBackFromSetting && settings.isFinishing());
		}
	}
}
