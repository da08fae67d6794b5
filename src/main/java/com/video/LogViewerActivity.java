/*
 * Shows a full-screen list of either log, switched by ftplog and commlog. loadData copies the
 * chosen static list into an array while holding that list's lock, then gives the copy to a new
 * ArrayAdapter. Lines added later appear only after the next switch or a new onCreate.
 */
package com.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellpos.pidisplay.R;

public class LogViewerActivity extends Activity {

	public int FTP_LOG = 0;
	public int COMM_LOG = 1;
	public int mode = FTP_LOG;
	ListView lv = null;
	Thread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 没有TitleBar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before content is set, so the requests
		// above come before super.onCreate and setContentView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logview);
		lv = findViewById(R.id.log);
		loadData();
	}

	private void loadData() {

		String[] data = new String[0];
		// An empty list leaves data as a zero-length array, giving an empty list view.
		if (mode == FTP_LOG) {
			synchronized (FTPLogs.logs) {
				if (FTPLogs.logs.size() > 0) {
					data = new String[FTPLogs.logs.size()];
					for (int i = 0; i < FTPLogs.logs.size(); i++) {
						data[i] = FTPLogs.logs.get(i);
					}
				}
			}
		} else {
			synchronized (CommLogs.logs) {
				if (CommLogs.logs.size() > 0) {
					data = new String[CommLogs.logs.size()];
					for (int i = 0; i < CommLogs.logs.size(); i++) {
						data[i] = CommLogs.logs.get(i);
					}
				}
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(LogViewerActivity.this,
					android.R.layout.simple_list_item_1,
					data);
		lv.setAdapter(adapter);
	}

	public void exit(View v) {
		finish();
	}

	public void ftplog(View v) {
		mode = FTP_LOG;
		loadData();
	}

	public void commlog(View v) {
		mode = COMM_LOG;
		loadData();
	}
}
