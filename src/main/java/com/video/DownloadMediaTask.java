/*
 * Downloads one file, named by the DLNAME2 preference, from a fixed base URL into /sdcard/ while a
 * dark dialog shows percent done. onPreExecute shows the dialog on the UI thread and deletes any
 * old copy. doInBackground streams the file and publishes progress, and onPostExecute dismisses
 * the dialog. On success the file's full path is saved as VIDEOSOURCE and restart relaunches the
 * player through a root shell.
 */
package com.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadMediaTask extends AsyncTask<Void, Integer, Boolean> {

    private String Download_URL = "http://media-download.example/";
    private String MEDIA_PATH = "/sdcard/";
    private String FILE_NAME = "f.jpg";
    private Context context;
    MaterialDialog dialog;

    public DownloadMediaTask(Context context) {
        this.context = context;
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Uses "rwc.jpg" when DLNAME2 is unset. The name is fixed at construction, so later
        // changes to the preference don't affect this task.
        FILE_NAME = sp.getString("DLNAME2", "rwc.jpg");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(this.Download_URL + FILE_NAME);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // 判断是否响应成功
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            // getContentLength is -1 when the server sends no length, and then no progress is
            // published.
            int fileLength = urlConnection.getContentLength();
            in = urlConnection.getInputStream();
            out = new FileOutputStream(MEDIA_PATH + FILE_NAME);// 完整路径
            byte[] buffer = new byte[1024 * 4];
            long total = 0;
            while (true) {
                int length = in.read(buffer);
                if (length == -1) {
                    break;
                }
                // 判断是否取消
                if (isCancelled()) {
                    in.close();
                    return false;
                }
                total += length;
                Log.e("FUCK", "total Is :" + total + " file length:"
                        + fileLength);
                if (fileLength > 0) {
                    // Example: 50,000 of 200,000 bytes gives 50000 * 100 / 200000 = 25. total is a
                    // long, so the product does not overflow int.
                    publishProgress((int) (total * 100 / fileLength));
                }
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e("UPDATEEPOS", e.toString());
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // dialog is created in onPreExecute, which AsyncTask runs before any progress update.
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
        dialog = new MaterialDialog.Builder(this.context)
                .title("Download " + FILE_NAME + " ...")
                .content("")
                .theme(Theme.DARK)
                .progress(false, 100).show();
        File file = new File(MEDIA_PATH + FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        dialog.setContent("done");
        dialog.dismiss();
        if (result) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putString("VIDEOSOURCE", MEDIA_PATH + FILE_NAME);
            // commit writes synchronously, so the new path is on disk before restart runs its
            // force-stop.
            e.commit();
            restart();
        }

    }

    /**
     * Opens a su shell and sends three commands: force-stop the package in pkg, start its
     * PlayerActivity, then exit. It waits for the shell to end. Any failure, including a missing
     * su binary, is silently ignored.
     */
    public static void restart() {
        try {
            String pkg = "com.wellpos.pidisplay";
            Process proc = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(proc.getOutputStream());
            os.writeBytes("am force-stop " + pkg + "\n");
            os.writeBytes("am start -n " + pkg + "/com.video.PlayerActivity\n");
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
}
