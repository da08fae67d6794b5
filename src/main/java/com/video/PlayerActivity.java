/*
 * Drives a customer-facing display that plays a video or rotates a picture slideshow and overlays
 * transaction lines from a point-of-sale source. Lines arrive from a serial port reader thread, a
 * TCP listener and an embedded HTTP server, and the first two put text into the bounded
 * displayJobs queue. A single display thread takes each job, stamps last_data_time, and routes it
 * to handleWellPOS or handlingInput, which post Messages to the Tip overlay's handler. A dismiss
 * thread watches last_data_time against DISMISS_SECONDS, while media changes pass through
 * viewHandler into showContent, which switches between the SurfaceView player and the ViewFlipper.
 * Settings are read from default SharedPreferences in onCreate and initCommPort, and many are
 * published as static fields.
 */
package com.video;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import android_serialport_api.SerialPort;

import com.media.MediaDownloadUtils;
import com.video.util.Orderitem;
import com.wellpos.pidisplay.R;

import fi.iki.elonen.MyHTTPD;
import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerActivity extends Activity{
	/**
	 * Set first thing in onCreate; showIP and the web action callback reach the activity only
	 * through this field, so they need onCreate to have run.
	 */
	public static PlayerActivity instance = null;
	/**
	 * Built in onCreate with the two-decimal pattern because decimal is fixed to "2": 2.5 formats
	 * as "2.50" and -46 as "-46.00".
	 */
	public static DecimalFormat CF;
	private static final String TAG = "PIDISPLAY";
	/**
	 * Port for the one-line-per-connection listener started by initIPServer.
	 */
	private static final int PMPORT = 9200;

	public ImageButton previousib;
	public SharedPreferences sp;

	/**
	 * Adds the IP overlay on the UI thread, then a helper thread sleeps 10 seconds and removes
	 * every recorded overlay through closeIPView. When showIPWindow is false, showIPView adds
	 * nothing and the removal has nothing to do.
	 */
	public static void showIP() {
		instance.runOnUiThread(new Runnable() {
			public void run() {
				instance.showIPView();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(10000);
					instance.runOnUiThread(new Runnable() {
						public void run() {
							instance.closeIPView();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Accepts amounts written with either dot or comma decimals. Everything except digits, commas
	 * and dots is stripped first, including a minus sign, so callers reapply the sign. Traces:
	 * "1.234,56" matches the first pattern, dots drop and the comma becomes a dot, giving 1234.56;
	 * "1,234.56" matches the second, commas drop, giving 1234.56; "2,50" falls through and becomes
	 * 2.5. Input with no digits throws NumberFormatException.
	 */
	private static double getDouble(String input) {
		input = input.replaceAll("[^\\d,\\.]++", "");
		double num;
		if (input.matches(".+\\.\\d+,\\d+$"))
			num = Double.parseDouble(input.replaceAll("\\.", "")
					.replaceAll(",", "."));
		else if (input.matches(".+,\\d+\\.\\d+$"))
			num = Double.parseDouble(input.replaceAll(",", ""));
		else
			num = Double.parseDouble(input.replaceAll(",", "."));
		return num;
	}

	/**
	 * Append-mode log file opened in onCreate when needLog is true; log(String) writes through fbw
	 * and onDestroy closes both.
	 */
	FileWriter fstream;
	BufferedWriter fbw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			instance = this;
			super.onCreate(savedInstanceState);
			// Must come before setContentView, since Android rejects requestWindowFeature once
			// content has been set.
			fullScreen();
			if (needLog) {
				try {
					fstream = new FileWriter("/sdcard/pidisplay.log", true);
					fbw = new BufferedWriter(fstream);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			height = metrics.heightPixels;
			width = metrics.widthPixels;
			// A 1024-pixel-wide display sets both the instance flag is97, which is passed to Tip,
			// and the static is_97inch; any other width clears both.
			if (width == 1024) { // 9.7
				is97 = true;
				is_97inch = true;
			} else {
				is_97inch = false;
				is97 = false;

			}
			setContentView(R.layout.player_main);
			parent = findViewById(R.id.main);
			sv = this.findViewById(R.id.svfPlayer);
			flipper = findViewById(R.id.flipper1);
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			packageName = sp.getString("APP", "WELLPOS");
			CURRENCY_SIGN = sp.getString("CURRENCY", "$");
			isWELLPOS = true;
			FTP_IP = sp.getString("FTPIP", "203.0.113.10");
			FTP_USER = sp.getString("FTPUSER", "mediauser");
			FTP_PASSWORD = sp.getString("FTPPWD", "YOUR_FTP_PASSWORD");
			// Chooses the downloader later in this method: MediaDownloadUtils when true,
			// POSMediaDownloader otherwise.
			USE_HTTPS=sp.getBoolean("HTTPS",true);
			WBO_SITE = sp.getString("FTPCOMPANY", "demosite");
			WBO_STORE = sp.getString("FTPSTORE", "1");
			WBO_TERMINAL = sp.getString("FTPTERM", "1");
			
			WBO_COMPANY_LEVEL=sp.getString("WBOCOMPANY","1");
			WBO_LAST_DL=sp.getString("WBOLASTDL","");
			
			// A non-numeric poll setting falls back to 900 seconds.
			try{
				WBO_POLL_SECONDS = Integer.parseInt(sp.getString("WBOPOLLSEC", "900"));
			}catch (NumberFormatException e) {
				WBO_POLL_SECONDS = 900;
			}
			// decimal is forced to "2", so CF always gets the two-decimal pattern here.
			decimal = "2";
			if (decimal.equalsIgnoreCase("2"))
				CF = new DecimalFormat("###0.00;-###0.00");
			else
				CF = new DecimalFormat("#,###;-#,###");

			// Stored in milliseconds: the default "300" gives 300000.
			try {
				WBO_POLL_TIME = Integer.parseInt(sp.getString("FTPPOLLSECONDS",
						"300")) * 1000;
			} catch (NumberFormatException e) {
				WBO_POLL_TIME = 300000;
			}
			READ_BUFFER_TIME=100;
			try{
				// Only the text TRUE, in any case, turns the IP overlay on; any other value or a
				// failure leaves it off.
				String ss = sp.getString("SHOWIPWINDOW", "FALSE");
				if (ss.equalsIgnoreCase("TRUE"))
					showIPWindow = true;
				else
					showIPWindow = false;
			}catch(Exception e){
				showIPWindow=false;
			}
			// Converted to milliseconds, so "30" gives 30000, the idle time after which the
			// dismiss thread starts posting.
			try {
				DISMISS_SECONDS = Integer.parseInt(sp.getString("DISMISSSECOND",
						"30")) * 1000;
			} catch (Exception e) {
				DISMISS_SECONDS = 30000;
			}

			if (READ_BUFFER_TIME < 0)
				READ_BUFFER_TIME = 150;
			// Long press on the slideshow opens the password prompt that guards SettingsActivity.
			flipper.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					showSetting();
					return false;
				}

			});
			
			flipper.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showSetting();
					return false;
				}
			});
			// A touch release within 500 pixels of the left edge and 200 of the bottom also opens
			// the prompt; with height 600, a release at y 450 qualifies because 600 - 450 = 150.
			// Returning false lets the flipper keep handling the event.
			flipper.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP && event.getX()<500 && (height-event.getY())<200) {
						showSetting();
					}
					return false;
				}
			});
			
			Animation rInAnim = AnimationUtils.loadAnimation(PlayerActivity.this,  R.anim.animation_alphaenter);
			Animation rOutAnim = AnimationUtils.loadAnimation(PlayerActivity.this,  R.anim.animation_alphaleave);
			flipper.setInAnimation(rInAnim);
			flipper.setOutAnimation(rOutAnim);
		
			// Shared buffer filled by the serial reader thread; each read is copied out with
			// copyOfRange before it is parsed.
			readData = new byte[readLength];
			player = new MediaPlayer();
			// Switches back to the slideshow when a video ends; _play installs its own completion
			// listener that replays the video, replacing this one from the first play onward.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					Log.e("bleep", "media complete");
					tip.setNoNeedHide();
					Log.e("bleep", "now display");
					sv.setVisibility(View.INVISIBLE);
					flipper.setVisibility(View.VISIBLE);
					flipper.startFlipping();
					tip.show(false);
				}

			});
			// Needs is97, so it must follow the width check above.
			tip = new Tip(PlayerActivity.this, is97);
			surfaceHolder = sv.getHolder();
			// The video surface uses a smaller hot corner, 100 by 100 pixels at the bottom left.
			sv.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (event.getX() < 100 && (height - event.getY()) < 100)
							showSetting();
					}
					return false;
				}

			});
			sv.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					try {
						showSetting();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}

			});

			// The callback sets SURFACE_CREATED, which play waits on before calling _play.
			surfaceHolder.addCallback(scb = new SurfaceCallback());
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			if (!debug_mode) {
				// Checks every 200 ms and posts to dismissHandler whenever more than
				// DISMISS_SECONDS have passed since the last job; it keeps posting each cycle
				// until new data resets last_data_time.
				dismissThread = new Thread(new Runnable() {
					public void run() {
						while (true) {
							if (System.currentTimeMillis() - last_data_time > DISMISS_SECONDS) {
								dismissHandler.sendEmptyMessage(0);
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				dismissThread.start();
			}

			// display thread
			displayThread = new Thread(new Runnable() {
				// Sole consumer of displayJobs: take blocks until a producer puts a line, so jobs
				// are handled one at a time in arrival order, and an exception skips only the
				// current job.
				public void run() {
					while (true) {
						try {
							Object obj = displayJobs.take();
							// Stamped for every job, including IGNORE and RESET, so any traffic
							// holds off the dismiss thread.
							last_data_time = System.currentTimeMillis();
							Log.e("ft232", obj.toString());
							log("got [" + obj.toString() + "]");

							if (isWELLPOS) {
								handleWellPOS(obj.toString());
							} else {
								handlingInput(obj.toString());
							}

						} catch (Exception e) {
							Log.e("ft232", "error jot job " + e.getMessage());
						}
					}
				}
			});
			displayThread.start();
			try {
				// Emulator builds, recognised by isAndroidEmulator, skip the serial port; the TCP
				// listener and web server below start either way.
				if (!isAndroidEmulator())
					initCommPort();
			} catch (Exception e2) {

				e2.printStackTrace();
			}
			initIPServer();
			Loge("FT232", "COMM PORT LOG");
			startWebServer();
			SettingsActivity.player = this;

			url = sp.getString("VIDEOSOURCE", "/sdcard/1.flv");
			String ss=sp.getString("SLIDESECOND", "5");
			try {
				// Seconds converted to milliseconds, "5" giving 5000; used as the flip interval
				// when a slideshow has more than one picture.
				slidesecond=Integer.parseInt(ss)*1000;
			} catch (NumberFormatException e) {
				slidesecond = 5000;
			}
			// An uncaught exception on any thread resets the saved source to the posmedia folder
			// and kills the process, so a source that crashed is not reloaded on the next start.
			Thread.UncaughtExceptionHandler h=new Thread.UncaughtExceptionHandler() {
				
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(PlayerActivity.this);
					SharedPreferences.Editor ed=sp.edit();
					ed.putString("VIDEOSOURCE", "/sdcard/posmedia/");
					ed.commit();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			};
			Thread.setDefaultUncaughtExceptionHandler(h);
			//restart ssdp
			Thread ssdpRestartThread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Checks once a second for an eth or wlan IPv4 address; on success it starts
					// SSDPService and leaves the loop, otherwise it stops the service and counts.
					// count runs from 0 to 10, so it gives up after eleven empty checks, while an
					// exception does not advance the count and retries.
					int count=0;
					while(count<=10){
						try {
							Thread.sleep(1000);
							PiSystem.IP=getLocalIpAddress();
							if(PiSystem.IP.length()>0){
								startService(new Intent(PlayerActivity.this,SSDPService.class));
								break;
							}
							else{
								stopService(new Intent(PlayerActivity.this,SSDPService.class));
								count++;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}
			});
			ssdpRestartThread.start();
			if(USE_HTTPS){
				MediaDownloadUtils u=new MediaDownloadUtils();
				u.init();
			}else{
				new POSMediaDownloader(this);
			}
			// Watches the posmedia folder, the same path the crash handler falls back to.
			mediaMonitor = new POSMediaMonitor(this, "/sdcard/posmedia/");
			mediaMonitor.startWatching();
			Message m=new Message();
			// what 0 makes viewHandler pass needsave false, so the startup source is shown without
			// being written back.
			m.what=0;
			m.obj=url;
			// When the saved path does not exist, a bundled placeholder image is shown in the
			// flipper instead.
			if(new File(url).exists()){
				viewHandler.sendMessage(m);
			}
			else{
				ImageView iv = new ImageView(this);
				iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.single));
				flipper.addView(iv);
				flipper.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// Any setup exception is only logged; the activity stays up with whatever was
			// initialised before it.
			Log.e(PlayerActivity.TAG, e.toString());
		}
	}

	/**
	 * Sends a framed line to Tip with a code in what: -999 with "MASTERCARD" when the text
	 * contains that word anywhere, -666 for lines readWellPOS tagged "BITMAP:", otherwise 999 with
	 * the text. The word test comes first, so a bitmap payload containing it goes as -999. Plain
	 * lines are sent only while the flipper is visible and are dropped otherwise.
	 */
	private void handleWellPOS(String data) {
		Loge("FT232", "data is :" + data);
		final Message m = new Message();
		if (data.contains("MASTERCARD")) {
			m.what = -999;
			m.obj = "MASTERCARD";
			tip.handler.sendMessage(m);
		} else if (data.startsWith("BITMAP:")) {
			final Message m1 = new Message();
			m1.what = -666;
			m1.obj = data;
			tip.handler.sendMessage(m1);

		} else {
			m.what = 999;
			m.obj = data;
			 if(flipper!=null && flipper.getVisibility()==View.VISIBLE)
				 tip.handler.sendMessage(m);
		}
	}

	/**
	 * Only Build.PRODUCT decides: an exact emulator product name or one containing "_sdk" or
	 * "sdk_" returns true.
	 */
	public static boolean isAndroidEmulator() {
		String model = Build.MODEL;
		String product = Build.PRODUCT;
		Log.e("HKHK", "product is " + product);
		if (product != null) {
			if ("KOB".equals(product) || "vbox86p".equals(product)
					|| "sdk".equals(product) || product.contains("_sdk")
					|| product.contains("sdk_"))
				return true;
		}
		return false;
	}

	/**
	 * Parses receipt lines where the last space-separated token is the amount and the rest is the
	 * name. Trace "Change   -46.00": tt is "-46.00", getDouble gives 46, the leading minus
	 * restores -46, and the CHANGE branch sends what 9 with "-46.00". A trailing minus such as
	 * "18.00-" is moved to the front before parsing.
	 */
	private void handlingInput(String input) {
		if (input == null)
			return;
		input = input.trim();
		if (input.length() < 1){
			return;
		}

		Log.e("FT232", "show  input : " + input);
		String name;
		Loge("FT232", "data is :" + input);
		// IGNORE and RESET are control words queued by readPlainText; RESET posts what -1 to Tip.
		if (input.equalsIgnoreCase("IGNORE")) {
			return;
		}
		if (input.equalsIgnoreCase("RESET")) {
			Message m = new Message();
			m.what = -1;
			tip.handler.sendMessage(m);
			return;
		}
		double ttl;
		try {
			int lastSpace = input.lastIndexOf(" ");
			// With no space the name is empty and the amount 0, which the item branch below skips
			// as too short.
			if (lastSpace != -1) {

				String tt = input.substring(lastSpace + 1).trim();
				if (tt.endsWith("-")) {
					tt = "-" + tt.substring(0, tt.length() - 1);
				}

				ttl = getDouble(tt);
				if (tt.startsWith("-"))
					ttl *= (-1);
				
				Loge("FT232", "ttl is " + ttl);
				name = input.substring(0, lastSpace);
				
			} else {
				name = "";
				ttl = 0;
			}
		} catch (Exception e1) {
			// An unparsable amount is treated like RESET and posts what -1.
			Message m = new Message();
			m.what = -1;
			tip.handler.sendMessage(m);
			return;
		}

		final Message m = new Message();
		String upperName = name.toUpperCase();
		Log.e("ft232", "uppername " + upperName + " ttl is: " + ttl);
		// Checks run in order, so a name containing both "(TOTAL" and "CASH" is sent as a total.
		// The parenthesis is required: the test line "Total   1 @   2.50" matches no keyword and
		// is sent as an item.
		if (upperName.contains("(TOTAL")) {
			m.what = 0;
			m.obj = CF.format(ttl);
			// Totals of zero or less are not sent.
			if (ttl > 0)
				tip.handler.sendMessage(m);
		} else if (upperName.contains("CAS") || upperName.contains("CRED")) {
			m.what = 8;
			m.obj = upperName + "," + CF.format(ttl);
			tip.handler.sendMessage(m);
		} else if (upperName.contains("CHANGE")) {
			m.what = 9;
			m.obj = CF.format(ttl);
			tip.handler.sendMessage(m);
		} else {
			if(upperName.length()<2){
				// just skip
				Log.e("ft232", "just skip");	
			}
			else{
				// Only name and total are set; qty keeps the Orderitem default.
				final Orderitem oi = new Orderitem();
				oi.total = ttl;
				oi.name = name;
				m.what = 1;
				m.obj = oi;
				tip.handler.sendMessage(m);
			}
		}

	}

	/**
	 * Serves clients one after another on a single thread: each accepted connection gets a
	 * 10-second read timeout, its first line is queued, and the connection is closed in finally.
	 * On any failure the server socket is closed and bound again before the next accept.
	 */
	public void initIPServer() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				ServerSocket socket = null;
				Socket clientSocket = null;
				InputStream is = null;
				BufferedReader bufReader = null;
				try {
					socket = new ServerSocket(PMPORT);
				} catch (Exception e1) {
					Log.e("bleep", e1.toString());
				}
				while (true) {
					try {
						Log.e("bleep", "ORDERSERVER Listenig on " + PMPORT);
						clientSocket = socket.accept();
						clientSocket.setSoTimeout(10000);
						is = clientSocket.getInputStream();
						bufReader = new BufferedReader(new InputStreamReader(
								clientSocket.getInputStream()));
						String line;
						line = bufReader.readLine();
						Log.e("bleep", line);
						// put blocks while the 500-entry queue is full, holding up accept until
						// the display thread catches up. A null line, from a peer that closes
						// without sending, is rejected by the queue and handled in the catch.
						displayJobs.put(line);
					} catch (Exception e) {
						Log.e("bleep", e.toString());
						// the listening socket is recreated after any failure
						try {
							socket.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						try {
							socket = new ServerSocket(PMPORT);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					} finally {
						if (bufReader != null) {
							try {
								bufReader.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (clientSocket != null) {
							try {
								clientSocket.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Removes each overlay recorded in PiSystem.tvViews and empties the list; errors are swallowed
	 * so a view already gone does not stop the call.
	 */
	public void closeIPView() {
		try {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			for (int i = 0; i < PiSystem.tvViews.size(); i++)
				wm.removeView(PiSystem.tvViews.get(i));
			PiSystem.tvViews.clear();
		} catch (Exception e) {
		}
	}

	/**
	 * Adds an 800 by 400 black button showing PiSystem.IP as a centred system alert window; it is
	 * not focusable and not touch-modal, so touches outside reach the app. Each call adds another
	 * view, which closeIPView later removes.
	 */
	public void showIPView() {
		if (showIPWindow) {
			Button tvIP = new Button(this);
			PiSystem.tvViews.add(tvIP);
			tvIP.setText("  " + PiSystem.IP);
			tvIP.setTextSize(80);
			tvIP.setTextColor(Color.WHITE);
			tvIP.setBackgroundColor(Color.BLACK);
			WindowManager wm = (WindowManager) getApplicationContext()
					.getSystemService(WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			lp.width = 800;
			lp.height = 400;
			lp.gravity = Gravity.CENTER;
			wm.addView(tvIP, lp);
		}
	}
	
	/**
	 * Returns the last non-loopback IPv4 address on the interface, or an empty string when there
	 * is none or the lookup fails.
	 */
	public String getLocalIpAddress(NetworkInterface ni) {
		String ip = "";
		try {
			Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses();
			for (; enumIpAddr.hasMoreElements();) {
				InetAddress inetAddress = enumIpAddr.nextElement();

				if (!inetAddress.isLoopbackAddress()
						&& inetAddress instanceof Inet4Address) {
					ip = inetAddress.getHostAddress();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getLocalizedMessage());
		}
		return ip;
	}

	/**
	 * Joins the addresses of interfaces named eth or wlan with ';', so two connected interfaces
	 * give "A;B". Returns an empty string when none has an address, which the SSDP thread treats
	 * as not ready.
	 */
	public String getLocalIpAddress() {
		String ip = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			for (; en.hasMoreElements();) {
				NetworkInterface ni = en.nextElement();
				Log.e(TAG, ni.getName());
				if (ni.getName().startsWith("eth")
						|| ni.getName().startsWith("wlan")) {
					String oneip = getLocalIpAddress(ni);
					Log.e(TAG,oneip+" "+oneip.length());
					if (oneip.length() > 0) {
						if(ip.length()==0)
							ip = oneip;
						else
							ip = ip+";"+oneip;
					}
				}
			}
		} catch (Exception ex) {
		}
		Log.e(TAG,"result is "+ip);
		return ip;
	}
	/**
	 * Schedules this activity to start again 100 ms later through AlarmManager, then exits the VM.
	 * FLAG_CANCEL_CURRENT with the fixed id replaces any earlier pending restart, including one
	 * from killMySelf.
	 */
	public void restartSelf() {
		Intent mStartActivity = new Intent(this, PlayerActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this,
				mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
				mPendingIntent);
		System.exit(0);
	}
	/**
	 * Feeds testLines into displayJobs two seconds apart, exercising the parser without a POS
	 * connected.
	 */
	private void runTest() {
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < testLines.length; i++) {
					try {
						displayJobs.put(testLines[i]);
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Sample receipt lines in the layout handlingInput expects, including negative amounts and
	 * tender lines.
	 */
	String[] testLines = {
			"Gift Box Purple/Gold        10@     2.50","Gift Box Purple/Gold        1 @     2.50",
			"Gift Box Purple/Gold        1 @     2.50","Ball Giant Autograph     -2 for   -18.00",
			"Total                       1 @     2.50","Sub-Total                   1 @     2.50",
			"Cash                        1 @    50.00","Change                            -46.00",
			"Gift Box Purple/Gold        1 @     2.50","Ball Giant Autograph     -1 for   -18.00",};

	private void printOI(Orderitem oi) {
		System.out
				.println(oi.qty + ":" + oi.name + ":" + oi.total);
	}

	/**
	 * Upper-cases the input and returns the text before the first space, or the whole string when
	 * there is no space.
	 */
	private String getFirstWord(String input) {
		input = input.toUpperCase();
		return input.split(" ", 2)[0];
	}

	String[] data = {
			"QA1.00Xpint whatever  QB4.00 ",
			"QA2.00Xpint whatever  QB4.00 ",
			"QAVOID 2.00Xpint whatever  QB-4.00 ",
			"QATotal 15.30 QBChange 12.34"};

	Object dummy = null;
	public MyHTTPD webserver;
	int width = 0;
	int height = 0;

	private Thread displayThread, dismissThread;
	private boolean SURFACE_CREATED = false;
	byte[] readData;
	char[] readDataToText;
	private MediaPlayer player;
	private ViewFlipper flipper;
	private View  parent;
	private SurfaceHolder surfaceHolder;
	SurfaceCallback scb;
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

		}

	};
	private Tip tip;
	private POSMediaMonitor mediaMonitor;
	private SurfaceView sv;

	private String port = "/dev/ttyS5";
	private boolean showIPWindow=false;
	private int baud_rate = 9600;
	public boolean debug_mode = false;

	public boolean isStarted = false;

	private final AtomicBoolean needHide = new AtomicBoolean(false);
	/**
	 * Bounded link between producers (the serial reader, the TCP listener, runTest) and the
	 * display thread; capacity 500, and put blocks when it is full.
	 */
	private final BlockingQueue displayJobs = new ArrayBlockingQueue(500);
	private final int readLength = 4096;
	private final boolean needReset = false;
	private final boolean needRunning = true;

	/**
	 * Written by the display thread and showTip, read by the dismiss thread to decide when to
	 * post.
	 */
	private long last_data_time = 0;

	public String packageName = "com.beetech.pipos";

	/**
	 * Created during construction on the main thread, so tip.show(true) runs on the UI thread.
	 */
	private final Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tip.show(true);
		}
	};

	public String leftOver = "";
	private final String left_data = "";
	/**
	 * Time stamps for the entries Loge adds to CommLogs.
	 */
	SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	boolean needLog = true;
	String fileName = "";
	/**
	 * Any message here, including the position messages from UpdateTimeCallback, calls showTip,
	 * which also resets the idle timer.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showTip();
		}
	};

	private long DISMISS_SECONDS = 20000;
	private int slidesecond=5000;
	public static boolean is_97inch = true;
	private int mode = 0;

	private boolean is97 = false;
	private boolean isWELLPOS = false;
	private String decimal = "2";
	private final int LCD_SIZE = 7;
	private int iavailable;
	public static String CURRENCY_SIGN = "$";
	public static String WEB_SOURCE = "";
	public static String FTP_IP = "";
	public static boolean USE_HTTPS=true;
	public static String FTP_USER = "";
	public static String FTP_PASSWORD = "";
	public static String WBO_TERMINAL = "";
	public static String WBO_COMPANY_LEVEL = "1";
	public static String WBO_STORE = "";
	public static String WBO_SITE = "";
	public static String WBO_LAST_DL = "";
	public static int WBO_POLL_TIME = 60;
	public static int WBO_POLL_SECONDS = 300;
	private static final String APATCH_PATH = "/out.apatch";
	private int READ_BUFFER_TIME = 100;

	/**
	 * Posts the player position through handler, then reschedules itself through the callBack
	 * field every 500 ms until pause removes callBack.
	 */
	public final class UpdateTimeCallback implements Runnable {

		public void run() {
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("CurrentPosition", player.getCurrentPosition());
			message.setData(bundle);
			handler.sendMessage(message);
			handler.postDelayed(callBack, 500);
		}

	}

	private void fullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void showTip() {
		last_data_time = System.currentTimeMillis();
		tip.show(false);
	}


	/**
	 * Index of the first byte equal to 12, the ASCII form feed, or -1 when none is present.
	 */
	private int getNextPageIdx(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 12) {
				return i;
			}
		}
		return -1;
	}

	private UpdateTimeCallback callBack;

	/**
	 * Removing callBack stops UpdateTimeCallback from rescheduling itself.
	 */
	private void pause() {
		player.pause();
		handler.removeCallbacks(callBack);
	}

	private void play() {
		// Waits on a background thread, checking once a second, until surfaceCreated has set
		// SURFACE_CREATED; once the surface exists, calls go straight to _play.
		new Thread(new Runnable() {
			public void run() {
				while (!SURFACE_CREATED) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				_play();
			}
		}).start();
	}

	private void _play() {
		// Runs on the UI thread: resets the player, binds the surface, loads url and prepares
		// synchronously before starting. The completion listener calls _play again, so the same
		// url repeats while setLooping(false) leaves repetition to it. onError returning false
		// makes MediaPlayer report completion as well, which also triggers the replay.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					player.reset();
					player.setDisplay(surfaceHolder);
					Log.e("GOTSTH", "url is " + url);
					player.setDataSource(url);
					player
							.setOnErrorListener(new MediaPlayer.OnErrorListener() {

								public boolean onError(MediaPlayer mediaPlayer,
										int i, int i1) {
									return false;
								}
							});
					player
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								public void onCompletion(
										MediaPlayer mediaPlayer) {
									try {
										_play();
									} catch (Exception e) {

									}
								}
							});
					player.prepare();
					player.start();
					player.setLooping(false);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});

	}

	/**
	 * Shows a masked, non-cancellable prompt; OK compares the entry case-insensitively with the
	 * PASSWORD preference and opens SettingsActivity only on a match. Cancel and a wrong entry
	 * just close the dialog.
	 */
	private void showSetting() {
		AlertDialog.Builder passwordDialog = new AlertDialog.Builder(this);
		final EditText userInput = new EditText(this);
		userInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordDialog.setView(userInput);
		passwordDialog.setTitle("Input Password");

		passwordDialog
				.setCancelable(false)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						})
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences sp = PreferenceManager
										.getDefaultSharedPreferences(PlayerActivity.this);
								String password = sp.getString("PASSWORD",
										"1234");
								if (userInput.getText().toString() != null
										&& userInput.getText().toString()
												.equalsIgnoreCase(password)) {
									Intent intent = new Intent(
											PlayerActivity.this,
											SettingsActivity.class);
									startActivity(intent);
								}
							}
						});
		passwordDialog.create().show();
	}

	/**
	 * Reader for the plain-text stream. Every READ_BUFFER_TIME ms it reads up to readLength
	 * available bytes, maps bytes 16, 13 and 0 to '@', '/' and '&', and handles the chunk on its
	 * own, since left is always cleared. Chunks under 43 characters are dropped, with IGNORE
	 * queued when they hold the marker "/@&@&  "; longer chunks with that marker or "presents"
	 * queue RESET. Other chunks lose '&', split at '@', and each piece of 32 characters or more is
	 * queued as a line.
	 */
	private class readPlainText extends Thread {

		String left = "";
		Handler mHandler;

		readPlainText(Handler h) {
			mHandler = h;
			this.setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			while (true) {
				try {
					Thread.sleep(READ_BUFFER_TIME);
				} catch (Exception e2) {
					// An interrupt during sleep ends the reader; initCommPort interrupts the old
					// reader when it replaces it.
					break;
				}
				try {
					iavailable = is.available();
					if (iavailable > 0) {

						if (iavailable > readLength)
							iavailable = readLength;
						is.read(readData, 0, iavailable);
						try {
							byte[] newData = Arrays.copyOfRange(readData, 0,
									iavailable);
							// map control bytes to printable markers
							for (int i = 0; i < newData.length; i++) {
								if (newData[i] == 16)
									newData[i] = '@';
								if (newData[i] == 13)
									newData[i] = '/';
								if (newData[i] == 0) {
									newData[i] = '&';
								}
							}
							String result = new String(newData);
							Log.e("FT232", "read<" + result + "> "
									+ result.length());
							String first_item = left + result;
							boolean needclear = first_item.contains("/@&@&  ")
									&& first_item.length() < 43;
							if (needclear) {
								displayJobs.put("IGNORE");
								left = "";
								continue;
							}
							if (first_item.length() < 43) {
								left = "";
								continue;
							}
							first_item = left + first_item;
							left = "";
							boolean needReset = first_item
									.contains("/@&@&  ")
									|| first_item.contains("presents");
							if (needReset) {
								displayJobs.put("RESET");
								left = "";
							} else {
								Log.e("FT232", "first " + first_item);
								first_item = first_item.replaceAll("&", "");
								Log.e("FT232", "result<" + first_item + ">");
								String[] list = first_item.split("@");
							
								for (int i = 0; i < list.length; i++) {
									String current=list[i];
									Log.e("FT232","length is "+i+" "+current.length() +"<"+current+">");
									if(current.length()>=32){
										Log.e("FT232", "putting<" + current + ">");
										displayJobs.put(current);	
									}
								}
								left = "";
							}
						} catch (Exception e) {
							Log.e("FT232", "222 " + e.toString());
						}
					}
				} catch (Exception e) {
					Log.e("FT232", "222 " + e.toString());
				}
			}
		}
	}

	/**
	 * Reader for the framed protocol. A read starting with "!S!" begins a new message and one
	 * starting with "!B!" begins a message tagged "BITMAP:"; other reads are appended. When "!E!"
	 * appears after position 0, the text before it is queued and the buffer cleared, and anything
	 * after it in the same read is dropped. Example: reads "!S!Coffee 2." and "50!E!" queue
	 * "Coffee 2.50".
	 */
	private class readWellPOS  extends Thread  {
		String left="";
		Handler mHandler;
		readWellPOS(Handler h) {
			mHandler = h;
			setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			Loge("FT232",getResources().getDisplayMetrics().widthPixels+":"+
					getResources().getDisplayMetrics().heightPixels+":"+
					getResources().getDisplayMetrics().densityDpi);
			Loge("FT232", "start at " + port + ":" + baud_rate + ":"
					+ READ_BUFFER_TIME);
			String data = "";

			while (true) {
				try {
					Thread.sleep(READ_BUFFER_TIME);
				} catch (Exception e2) {
					// Returns on interrupt, the way initCommPort retires an old reader.
					return;
				}
				try {
					iavailable = is.available();
					if (iavailable > 0) {
						Loge("FT232", "available " + iavailable);
						if (iavailable > readLength)
							iavailable = readLength;
						is.read(readData, 0, iavailable);
						try {
							byte[] newData = Arrays.copyOfRange(readData, 0,
									iavailable);
							Loge("FT232", "read " + new String(newData));
							String part = new String(newData);
							if(part.startsWith("!S!")){
								data =part.substring(3);
							}
							else if(part.startsWith("!B!")){
								data =part.substring(3);
								data="BITMAP:"+data;
							}else{
								data=data+part;
							}
							int i = data.indexOf("!E!");
							if(i>0){
								String final_data= data.substring(0,i);
								 Loge("FT232", "final val : " + final_data);
								 displayJobs.put(final_data);
								 data = "";
							}
						} catch (Exception e) {
							Log.e("FT232", "222 " + e.toString());
							Loge("FT232", "error :" + e.getMessage());
						}
					}
				} catch (Exception e) {
					Log.e("FT232", "222 " + e.toString());
					Loge("FT232", "error :" + e.getMessage());
				}
			}
		}
	}

	SerialPort mPort;
	private Thread readThread = null;
	/**
	 * Writes each byte as a signed decimal preceded by a space: {72, -1} gives " 72 -1".
	 */
	public String toByteString(byte[] data) {
		String buf = "";
		for (int i = 0; i < data.length; i++) {
			buf = buf + " " + data[i];
		}
		return buf;
	}

	private InputStream is = null;

	/**
	 * Loads BAUDRATE with a 115200 default that replaces the field's 9600, DEBUGMODE and PORT, and
	 * sets mode 1 when the port name contains "AMA". It then closes any open port, opens the new
	 * one and starts a fresh reader. A non-numeric baud rate throws out of this method to the
	 * catch around its call in onCreate.
	 */
	public void initCommPort() {
		Log.e("FT232", "INIT COMM PORT");
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		baud_rate = Integer.valueOf(sp.getString("BAUDRATE", "115200"));
		debug_mode = "YES".equalsIgnoreCase(sp.getString("DEBUGMODE", "NO"));
		port = sp.getString("PORT", "/dev/ttyS5");
		Log.e("FT232", port + ":" + baud_rate);
		if (port.contains("AMA")) {
			mode = 1;
		}
		try {
			if (mPort != null)
				mPort.close();
		} catch (Exception e1) {
			try {
				Log.e("FT232", e1.getMessage());
			} catch (Exception e3) {
				Log.e("FT232", e3.getMessage());
				return;
			}
		}
		try {
			mPort = new SerialPort(new File(port), baud_rate, 0);
			is = mPort.getInputStream();
			Log.e("Ft232", mPort.toString());
			Log.e("Ft232", is.toString());
			// The old reader is interrupted so its sleep throws and it exits; errors from stopping
			// it are only printed.
			if (readThread != null) {
				try {
					readThread.interrupt();
					readThread.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// onCreate sets isWELLPOS to true before calling this method, so the framed reader is
			// chosen there.
			if (isWELLPOS) {
				readThread = new readWellPOS(handler);
				readThread.start();
			} else {
				readThread = new readPlainText(handler);
				readThread.start();
			}
		} catch (Exception e2) {
			Log.e("FT232", e2.toString());
		}
	}

	
	/**
	 * Logs the text and appends a time-stamped entry to CommLogs.logs, locking the list because
	 * the reader and display threads both call this. When the list reaches MAX_SIZE it is emptied
	 * entirely instead of trimmed.
	 */
	private void Loge(String tag, String s) {
		Log.e(tag, s);
		synchronized (CommLogs.logs) {
			if (CommLogs.logs.size() >= CommLogs.MAX_SIZE) {
				CommLogs.logs.clear();
			}
			CommLogs.logs.add(df.format(new Date()) + " [" + s + "]");
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the web server, closes the serial port and the log writers; one failure skips the
		// closes after it.
		super.onDestroy();
		try {
			if (webserver != null)
				webserver.stop();
			if (mPort != null)
				mPort.close();
			if (fbw != null) {
				fbw.close();
			}
			if (fstream != null) {
				fstream.close();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}


	/**
	 * Opens a chooser for ACTION_MAIN with request code 1234; onActivityResult only logs what
	 * comes back.
	 */
	private void chooseApp() {
		Intent i = Intent.createChooser(new Intent(Intent.ACTION_MAIN),
				"Home");
		startActivityForResult(i, 1234);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("RESULTRESULT", data.toString());
	}

	/**
	 * Same restart scheduling as restartSelf, but finishes the activity and kills the process
	 * instead of calling System.exit.
	 */
	private void killMySelf() {
		Intent mStartActivity = new Intent(this, PlayerActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this,
				mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
				mPendingIntent);
		this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void exitApp() {
		this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The first resume only sets isStarted; any later one, such as returning from
	 * SettingsActivity, restarts the process through killMySelf, so onCreate reads the settings
	 * again.
	 */
	protected void onResume() {
		super.onResume();
		if (isStarted) {
			killMySelf();
		} else {
			isStarted = true;
		}
	}

	protected void onPause() {
		super.onPause();
		// Stops playback when leaving; the next _play call resets the player before starting.
		if (player.isPlaying())
			player.stop();
	}

	private final class SurfaceCallback implements SurfaceHolder.Callback {
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				Log.e("GOTSTH", "surface created");
				// Lets a waiting play call proceed and binds the player to the new surface.
				SURFACE_CREATED = true;
				player.setDisplay(surfaceHolder);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2,
				int arg3) {

		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Playback stops with the surface, since the player can no longer draw to it.
			if (player.isPlaying()) {
				player.stop();
			}
		}

	}

	/**
	 * Writes the chunk as text and then as decimal byte values; exceptions are swallowed, so with
	 * fbw unset logging does nothing.
	 */
	private void log(byte[] data) {
		String result;
		try {
			result = new String(data);
			fbw.write("From CommPort [" + result + "]\n");
			String ss = "";
			for (int i = 0; i < data.length; i++) {
				ss = ss + data[i] + " ";
			}

			fbw.write("From CommPort [" + ss + "]\n");
			fbw.flush();
		} catch (Exception e) {
		}
	}

	private void log(String s) {
		try {
			fbw.write("[" + s + "]\n");
			fbw.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * Concatenates byte values with no separator: {1, 23} gives "[123]".
	 */
	private String byteInfo(byte[] newData) {
		String result = "[";
		for (int i = 0; i < newData.length; i++) {
			result = result + newData[i];
		}
		return result + "]";
	}

	private void hideSystemUI() {
	}

	/**
	 * Switches the display to a new source, saving it as VIDEOSOURCE first when needsave is true.
	 * By suffix: a picture file, or a folder holding only pictures, becomes a slideshow; .mp4,
	 * .flv or any other folder plays as video; .zip is unpacked and its pictures shown. Other
	 * names are only saved. Errors are logged and the parent is invalidated either way.
	 */
	private void showContent(String filename, boolean needsave) {
		try {
			url = filename;
			Log.e("GOTSTH", filename);
			try{
				if (needsave) {
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor ed = sp.edit();
					Log.e("GOTSTH", "puting " + filename);
					ed.putString("VIDEOSOURCE", filename);
					ed.commit();
				}
				
			}catch(Exception e){
				Log.e("GOTSTH", e.toString());
			}
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Read back only for the log; the branches below use filename.
			String filename2 = sp.getString("VIDEOSOURCE", "/sdcard/1.flv");
			Log.e("GOTSTH", "readback " + filename2);
			
			//check if this source is a picture folder
			Log.e("GOTSTH"," is picture folder? "+isPictureFolder(filename));
			
			if (filename.toLowerCase().endsWith(".png")
					|| filename.toLowerCase().endsWith(".jpg")
					|| filename.toLowerCase().endsWith(".jpeg") || isPictureFolder(filename)
					) {
				Log.e("GOTSTH", "SHOULD SHOW PNG");
				sv.setVisibility(View.INVISIBLE);
				player.stop();
				List<String> ps=new ArrayList<String>();
				// Only pictures are kept, so an empty picture folder leaves ps empty and the
				// flipper unchanged apart from the stopped player.
				if(filename.endsWith("/")){
					File[] fs=new File(filename).listFiles();
					for(int i=0;i<fs.length;i++){
						File current=fs[i];
						if(isPicture(current))
							ps.add(current.getAbsolutePath());
					}	
				}
				else{
					ps.add(filename);
				}
				if (ps.size()>0) {
					setImagesToFlipper(ps);
				}
			} else if (filename.toLowerCase().endsWith(".mp4")
					|| filename.toLowerCase().endsWith(".flv") || filename.endsWith("/")) {
				Log.e("GOTSTH", "SHOULD SHOW VIDEO");
				// The first video in listing order becomes url; with no video in the folder, url
				// stays the folder path.
				if(filename.endsWith("/")){
					File[] fs=new File(filename).listFiles();
					for(int i=0;i<fs.length;i++){
						File current=fs[i];
						if(isVideo(current)){
							url = current.getAbsolutePath();
							break;
						}
					}	
				}
				Log.e("GOTSTH", "SHOULD SHOW VIDEO");
				sv.setVisibility(View.VISIBLE);
				flipper.stopFlipping();
				flipper.setVisibility(View.INVISIBLE);
				try {
					play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (filename.toLowerCase().endsWith(".zip")) {
				sv.setVisibility(View.INVISIBLE);
				player.stop();
				// Extracts beside the archive into a new folder named without ".zip" plus the
				// current milliseconds, so "/sdcard/a.zip" becomes "/sdcard/a" followed by a time
				// value.
				String targetFolder = filename
						.substring(0, filename.length() - 4)
						+ System.currentTimeMillis();
				File f = new File(targetFolder);
				f.mkdir();
				Log.e("PIDISPLAY get a zipfile", f.getAbsolutePath());
				Unzipper.unzip(new File(filename), f);
				SharedPreferences.Editor ed = sp.edit();
				// The extracted folder, with a trailing slash, becomes the saved source, so the
				// next start shows it as a picture folder.
				ed.putString("VIDEOSOURCE", f.getAbsolutePath() + "/");
				ed.commit();
				// Pauses two seconds before listing the extracted folder.
				Thread.sleep(2000);
				List<String> files = new ArrayList<String>();
				File[] fs = f.listFiles();
				for (int i = 0; i < fs.length; i++) {
					File ff = fs[i];
					if (isPicture(ff)) {
						files.add(ff.getAbsolutePath());
					}
				}
				setImagesToFlipper(files);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		parent.invalidate();
	}
	 
	/**
	 * True only for a path ending in "/" whose every entry is a picture, so an empty folder also
	 * counts. A path that is not a folder makes listFiles return null and throws, which
	 * showContent's catch absorbs.
	 */
	private boolean isPictureFolder(String folder){
		boolean ispictureFolder=true;
		if(folder.endsWith("/")){
			File[] fs=new File(folder).listFiles();
			for(int i=0;i<fs.length;i++){
				File current=fs[i];
				if(!isPicture(current)){
					ispictureFolder=false;
					break;
				}
			}	
		}else{
			ispictureFolder=false;
		}
		return ispictureFolder;
	}
	/**
	 * Replaces the flipper's children with one ImageView per png, jpg or jpeg path; other names
	 * are skipped, so a non-empty list can still leave no children. An empty list shows the
	 * placeholder. With a single child the interval is 999999999 ms, about 11.6 days, so the
	 * picture stays put; more children flip every slidesecond.
	 */
	private void setImagesToFlipper(List<String> files) {
		try{
			flipper.stopFlipping();
			flipper.removeAllViews();
			if(files.size()>0)
			{
				for(int i=0;i<files.size();i++){
					
					String file=files.get(i);
					Log.e(TAG, file);
					if(file.toLowerCase().endsWith(".png") || file.toLowerCase().endsWith(".jpg") || file.toLowerCase().endsWith(".jpeg")){
						ImageView iv = new ImageView(this);
						iv.setImageBitmap(BitmapFactory.decodeFile(file));
						flipper.addView(iv);
					}
				}
			}
			else{
				ImageView iv = new ImageView(this);
				iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.single));
				flipper.addView(iv);
			}
			Log.e(TAG+" child", ""+flipper.getChildCount());
			if(flipper.getChildCount()>1)
				flipper.setFlipInterval(slidesecond);
			else 
				flipper.setFlipInterval(999999999);
			flipper.setVisibility(View.VISIBLE);
			flipper.startFlipping();
		}catch(Exception e){
			Log.e(TAG+" error", e.toString());
		}
		
	}

	/**
	 * A picture is a regular, non-hidden file whose name ends in .jpg, .jpeg or .png, in any case.
	 */
	public static boolean isPicture(File file) {
		if (!file.isDirectory() && !file.isHidden()
				&& !file.getAbsolutePath().startsWith(".")) {
			if (file.getName().toLowerCase().endsWith(".jpg")
					|| file.getName().toLowerCase().endsWith(".jpeg")
					|| file.getName().toLowerCase().endsWith(".png"))
				return true;
		}
		return false;
	}

	/**
	 * Same file checks as isPicture, with .mp4 and .flv as the accepted suffixes.
	 */
	public static boolean isVideo(File file) {
		if (!file.isDirectory() && !file.isHidden()
				&& !file.getAbsolutePath().startsWith(".")) {
			if (file.getName().toLowerCase().endsWith(".mp4")
					|| file.getName().toLowerCase().endsWith(".flv"))
				return true;
		}
		return false;
	}

	public void fileChanged() {
		Log.e(TAG, "somthing changed");
	}

	private void runApp() {
		PackageManager pm = this.getPackageManager();
		// Launches the app whose package name came from the APP preference.
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		startActivity(intent);
	}

	private String url = "/sdcard/1.flv";
	/**
	 * what other than 0 means the source is saved; onCreate sends 0 and web actions send 1.
	 */
	public final Handler viewHandler = new Handler() {
		public void handleMessage(Message msg) {
			showContent(msg.obj.toString(),msg.what!=0);
		}
	};

	/**
	 * Stops any earlier server, then serves /sdcard on port 8088. The static webAction callback is
	 * replaced on each call: a path ending in .apk opens the package installer as a new task, and
	 * any other value goes to viewHandler with what 1, so it becomes the saved source.
	 */
	private void startWebServer() {
		try {
			if (webserver != null)
				webserver.stop();
			webserver = new MyHTTPD(8088, new File("/sdcard/"));
			MyHTTPD.webAction = new WebActionListener() {
				public void onAction(String action, Object data) {
					Message m=new Message();
					m.what=1;
					m.obj=data.toString();
					if(data.toString().endsWith(".apk")){
						Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(
								Uri.fromFile(new File(data.toString())),
								"application/vnd.android.package-archive");
						promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						instance.startActivity(promptInstall);
					}
					else
						viewHandler.sendMessage(m);
				}

			};
		} catch (Exception e) {
			Log.e("WEBSERVER", e.toString());
		}
	}
}
