/*
 * Shows the preference screen from the settings resource beside a layout with the version and the
 * device IP, and keeps the summary of each list and text preference equal to its current value.
 * The change listener is registered in onResume and removed in onPause, so summaries refresh only
 * while the screen is visible. Button handlers start the media download and APK update tasks, open
 * the log viewer, save a chosen package under the APP key, or leave. Going back sets static flags
 * in PiSystem before finishing, and exit needs the static player field to be set first.
 */
package com.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.blankj.utilcode.utils.NetworkUtils;
import com.wellpos.pidisplay.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	TextView txtVersion;
	TextView txtIP;
	/**
	 * Must be assigned before exit is called, because exit calls it directly.
	 */
	public static PlayerActivity player;

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	private void updateSummary() {
		initSummaries(getPreferenceScreen());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummary();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and before any content is set,
		// so these two lines come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		setContentView(R.layout.settinglayout);

		txtVersion = findViewById(R.id.txtVersion);
		txtVersion.setText(PiSystem.VERSION);

		txtIP = findViewById(R.id.txtIP);
		// The true argument selects an IPv4 address in this utility's API.
		txtIP.setText(NetworkUtils.getIPAddress(true));

		// Fills every summary once at start; later edits arrive through onSharedPreferenceChanged.
		updateSummary();
	}

	public void downloadMedia(View view) {
		new DownloadMediaTask(this).execute();
	}

	public void returnHome(View view) {
		// Both flags are set before finish so that code reading them after this screen closes sees
		// them; the back key also comes here.
		PiSystem.resetPort = true;
		PiSystem.isBackFromSetting = true;
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Walks the tree depth first, recursing into categories and nested screens. An exception on
	 * one preference is logged and the loop goes on to the next index.
	 */
	private void initSummaries(PreferenceGroup pg) {

		for (int i = 0; i < pg.getPreferenceCount(); ++i) {
			try {
				Preference p = pg.getPreference(i);
				if (p instanceof PreferenceGroup) {
					initSummaries((PreferenceGroup) p);
				} else {
					setSummary(p);
				}
			} catch (Exception e) {
				Log.e("HKHK", "error" + e.toString());

			}

		}
	}

	/**
	 * A list preference shows its entry label rather than its stored value, and an edit text
	 * preference shows its raw text. Other preference types keep their summary unchanged.
	 */
	private void setSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());

		}

	}

	public void exit(View v) {
		player.exitApp();
		this.finish();
		// Ends the whole process after finishing, with exit status 1.
		System.exit(1);
	}

	public void log(View v) {
		Intent i = new Intent(this, LogViewerActivity.class);
		startActivity(i);
	}

	public void updateApk(View v) {
		new UpdateAPKTask(this).execute();
	}

	/**
	 * Lists installed packages, skipping names that start with com.android, android or com.google;
	 * for example com.google.a is skipped and a.b.c is kept. The tapped name is saved under APP
	 * with a synchronous commit.
	 */
	public void setapp(View v) {
		PackageManager pm = getApplicationContext().getPackageManager();

		final List<PackageInfo> packages = pm.getInstalledPackages(0);
		List<PackageInfo> newavailablepackages = new ArrayList<PackageInfo>();

		int counter = 0;
		for (counter = 0; counter < packages.size(); counter++) {
			PackageInfo packinfo = packages.get(counter);
			if (packinfo.packageName.startsWith("com.android")
					|| packinfo.packageName.startsWith("android")
					|| packinfo.packageName.startsWith("com.google")) {
				continue;
			}
			newavailablepackages.add(packinfo);
		}
		// items follows the filtered list index for index, so the click position maps straight to
		// a package name.
		final String[] items = new String[newavailablepackages.size()];
		for (counter = 0; counter < newavailablepackages.size(); counter++) {
			items[counter] = newavailablepackages.get(counter).packageName;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose App for Long Hold");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("APP", items[item]);
				edit.commit();
			}

		});
		builder.create().show();
	}

	public void onBackPressed() {
		returnHome(null);
	}
}
