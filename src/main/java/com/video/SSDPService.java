package com.video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Discovery: answers SSDP searches, shows the IP on a connection to port 9999 and joins the
 * PIDISPLAY JGroups group.
 */
public class SSDPService extends Service {
	private SSDPServer ssdpServer;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ssdpServer = new SSDPServer(this);
			ssdpServer.start();
		} catch (Exception e) {
			Log.e(SSDPServer.LOG_TAG, e.toString());
		}
		new ShowIPSocketServer();
		new JGroupsService();
	}

	@Override
	public void onDestroy() {
		if (ssdpServer != null) {
			ssdpServer.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
