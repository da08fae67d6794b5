/*
 * Downloads an APK named by the UPDATEAPK preference from a fixed base URL into a fixed folder,
 * showing a progress dialog, then installs it through a root shell. onPreExecute creates the
 * folder and deletes any earlier copy, doInBackground streams the file, and onPostExecute installs
 * only when the download succeeded and the archive has this app's package name and signature set.
 * The install runs on its own thread because it waits for the shell, and the failure toast is
 * posted back to the main looper.
 */
package com.video;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateAPKTask extends AsyncTask<Void, Integer, Boolean> {

	private Context context;

	MaterialDialog dialog;

	private String UPDATE_APK_NAME = "";
	/**
	 * The file name is appended directly, so the base must end with a slash.
	 */
	private String Download_URL = "http://updates.example/";
	private String APK_PATH = "/sdcard/epos/";
	private String APK_NAME = "pidisplay.apk";

	public UpdateAPKTask(Context c) {

		this.context = c;
		// Read once at construction, so a later preference change needs a new task.
		UPDATE_APK_NAME = PreferenceManager.getDefaultSharedPreferences(c).getString("UPDATEAPK", "pidisplay.apk");

	}

	@Override
	protected Boolean doInBackground(Void... args) {
		HttpURLConnection connection = null;
		FileOutputStream fos = null;
		InputStream is = null;

		try {
			URL url = new URL(Download_URL + UPDATE_APK_NAME);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}

			// May be -1 when the server sends no length, and progress is then never published.
			int fileLength = connection.getContentLength();

			is = connection.getInputStream();
			fos = new FileOutputStream(APK_PATH + APK_NAME);
			byte data[] = new byte[4096];
			long total = 0;
			int count;
			while ((count = is.read(data)) != -1) {
				// Cancellation returns false; the finally block still closes the streams and
				// disconnects.
				if (isCancelled()) {
					is.close();
					return false;
				}
				total += count;
				if (fileLength > 0) {
					// The percent is computed in long so large files don't overflow int; 2048000
					// of 4096000 bytes gives 50.
					publishProgress((int) (total * 100 / fileLength));
				}
				fos.write(data, 0, count);

			}

		} catch (Exception e) {
			Log.e("UPDATEEPOS", e.toString());
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}

				if (is != null) {
					is.close();
				}

			} catch (IOException ignored) {
			}

			if (connection != null) {
				connection.disconnect();
			}

		}

		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		// Runs on the UI thread; dialog is created in onPreExecute, before any progress can
		// arrive.
		dialog.setProgress(progress[0]);

	}

	@Override
	protected void onPreExecute() {

		dialog = new MaterialDialog.Builder(context).title("Download APK ...").content("").theme(Theme.DARK).progress(false, 100).show();

		 
		File files = new File(APK_PATH);
		if (!files.exists()) {
			// mkdir creates only the last folder level, so the parent must already exist.
			files.mkdir();
		}

	

		File outputFile = new File(APK_PATH + APK_NAME);
		if (outputFile.exists()) {
			// Deleting the old copy means the file checked after the download comes only from this
			// run.
			outputFile.delete();
		}
	}
	
	/**
	 * Asks a root shell to force-stop the app package and start its player activity, then waits
	 * for the shell to exit. I/O and interrupt errors are dropped.
	 */
	public static void restart() {
		try {
			Process proc = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(proc.getOutputStream());
			os.writeBytes("am force-stop " + "com.wellpos.pidisplay" + "\n");
			os.writeBytes("am start -n " + "com.wellpos.pidisplay"
					+ "/com.video.PlayerActivity\n");
			os.writeBytes("exit\n");
			os.flush();
			try {
				proc.waitFor();
				proc.exitValue();
			} catch (InterruptedException e) {
			}
		} catch (IOException e) {
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		dialog.setContent("done");
		dialog.dismiss();
		// A false result and an archive that fails the signature check both show Download Failed.
		if (result && isSignedLikeThisApp(APK_PATH + APK_NAME)) {
			// the root shell waits for pm install: off the UI thread
			new Thread(new Runnable() {
				public void run() {
					if (!install(APK_PATH + APK_NAME)) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								Toast.makeText(context, "Install Failed!!!", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}).start();
		} else {
			Toast.makeText(context, "Download Failed!!!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when the archive parses, both sides have signatures, the package names match, and
	 * the two signature sets are equal in any order. Any exception counts as a mismatch.
	 */
	private boolean isSignedLikeThisApp(String filePath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			if (!context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			Log.e("UPDATEEPOS", "signature check failed: " + e);
			return false;
		}
	}

	/**
	 * 静默安装
	 *
	 * @param filePath
	 *            filePath
	 */

	public boolean install(String filePath) {
		// Sends pm install -r, which replaces the app and keeps its data, and later commands to
		// one root shell. It then waits for the shell to exit and reads its stderr. Success means
		// stderr has no "Failure", and any exception returns false.
		Process process = null;
		DataOutputStream outputStream = null;
		BufferedReader errorStream = null;
		try {
			process = Runtime.getRuntime().exec("su");
			outputStream = new DataOutputStream(process.getOutputStream());

			String command = "pm install -r " + filePath + "\n";
			outputStream.write(command.getBytes(Charset.forName("utf-8")));
			outputStream.flush();

			command = "rm -rf " + "/system/app/SuperSU" + "\n";
			outputStream.write(command.getBytes(Charset.forName("utf-8")));
			outputStream.flush();

			// Starts the player activity again after the reinstall.
			command = "am start -n " + "com.wellpos.pidisplay" + "/com.video.PlayerActivity" + "\n";
			outputStream.write(command.getBytes(Charset.forName("utf-8")));
			outputStream.flush();

			outputStream.writeBytes("exit\n");
			outputStream.flush();
			process.waitFor();
			// Stderr is read only after the shell has exited, so the whole error output is there.
			errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			String msg = "";
			StringBuilder errorMsg = new StringBuilder();
			while ((msg = errorStream.readLine()) != null) {
				errorMsg.append(msg);
			}

			Log.d("Installer", "install msg is " + errorMsg);
			if (!errorMsg.toString().contains("Failure")) {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					if (errorStream != null) {
						errorStream.close();
					}
				} catch (IOException e) {
				}

				return true;
			} else {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					if (errorStream != null) {
						errorStream.close();
					}
				} catch (IOException e) {
				}

				return false;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (errorStream != null) {
					errorStream.close();
				}
			} catch (IOException e) {
			}

		}
		// Reached only after an exception, once the finally block has closed the streams.
		return false;

	}

}
