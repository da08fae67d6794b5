package com.video;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.Scanner;

public class SSDPServer extends Thread {

	public static final String LOG_TAG = "SSDP";

	public static final String ADDRESS = "239.255.255.250";
	public static final String IPV6_LINK_LOCAL_ADDRESS = "FF02::C";
	public static final String IPV6_ADMINISTRATIVE_ADDRESS = "FF04::C";
	public static final String IPV6_GLOBAL_ADDRESS = "FF0E::C";
	public static final String IPV6_SITE_LOCAL_ADDRESS = "FF05::C";
	public static final String IPV6_SUBNET_ADDRESS = "FF03::C";

	/**
	 * Matched as a substring of the ST header, so an ST of "urn:" + SERVICE also matches.
	 */
	public static String SERVICE = "eshine:service:edisplay:1";

	public static final String NT = "NT";
	public static final String NTS = "NTS";
	public static final String ST = "ST";
	public static final String LOCATION = "LOCATION";

	public static final String NTS_ALIVE = "ssdp:alive";
	public static final String NTS_BYEBYE = "ssdp:byebye";
	public static final String NTS_UPDATE = "ssdp:update";

	public static final String SL_NOTIFY = "NOTIFY * HTTP/1.1";
	public static final String SL_OK = "HTTP/1.1 200 OK";
	public static final String SL_MSEARCH = "M-SEARCH * HTTP/1.1";

	private MulticastSocket mMulticastSocket;
	private DatagramSocket mUnicastSocket;
	private SocketAddress mMulticastGroupAddress = new InetSocketAddress(
			SSDPServer.ADDRESS, 1900);
	private volatile boolean mRunning = false;
	private Context mContext;
	
	// Network interface that the UDP socket binds to.
    private NetworkInterface mNetIf;

	public SSDPServer(Context context) throws IOException {
		mContext = context;
		// try to find network interface
		Enumeration<NetworkInterface> interfaces = NetworkInterface
				.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface netIf = interfaces.nextElement();
			Log.e("SSDP", netIf.getName());
			if ((netIf.getName().startsWith("eth") || (netIf.getName()
					.startsWith("wlan")))) {
				mNetIf = netIf;
				String ip = getLocalIpAddress(mNetIf);
				Log.e("SSDP", "trying " + ip);
				if (ip.length() > 14)
					break;
			}
		}
	}

	/**
	 * mRunning is set before the thread starts so that run's loop sees true; synchronized together
	 * with shutdown.
	 */
	public synchronized void start() {
		mRunning = true;
		super.start();
	}
	
	/**
	 * Returns the last non-loopback IPv4 address on the interface, or "" when there is none or an
	 * exception occurs.
	 */
	public String getLocalIpAddress(NetworkInterface ni)  { 
        String ip = "";
        try { 
        	Log.e("SSDP","gettig " + ni.getName());
        	Enumeration<InetAddress> interAddress = ni.getInetAddresses();
        	while (interAddress.hasMoreElements()) {
        		InetAddress	inetAddress = interAddress.nextElement();
        		if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                	ip = inetAddress.getHostAddress();
                }
        	}
        } catch (Exception ex) { 
            ex.printStackTrace();    
        }
        return ip; 
	}

	public void run() {
		// open multicast and join group, open unicast on port 1900
		try {
			mMulticastSocket = new MulticastSocket(1900);
			mMulticastSocket.setLoopbackMode(true); //disable loopback of own packets
			mMulticastSocket.joinGroup(mMulticastGroupAddress, mNetIf);
			// Created unbound so that address reuse can be enabled before binding to port 1900,
			// which the multicast socket already holds.
			mUnicastSocket = new DatagramSocket(null);
			mUnicastSocket.setReuseAddress(true);
			mUnicastSocket.bind(new InetSocketAddress(
					getLocalIpAddress(mNetIf), 1900));
		} catch (IOException e) {
			// A failed setup clears mRunning, so the loop is skipped and any socket already opened
			// is closed below.
			Log.e(LOG_TAG, "Setup SSDP failed.", e);
			mRunning = false;
		}

		// read message/discovery until shut down
		while (mRunning) {
			try {
				DatagramPacket packet = receive();
				String startLine = parseStartLine(packet);
				Log.e(LOG_TAG, "gotting sth : " + startLine);
				// Only an exact M-SEARCH start line is handled; NOTIFY and other messages are
				// ignored.
				if (startLine.equals(SL_MSEARCH)) {
					String type = parseHeaderValue(packet, ST);
					Log.e(LOG_TAG, "gotting sth : " + type);
					if (type != null && type.contains(SERVICE)) {
						String httpLine = SL_OK + "\n";
						String stLine = "ST: urn:" + SERVICE + "\n";
						String hostLine = "HOST: " + ADDRESS + ":1900\n";
						String extLine = "EXT:\n";
						String cacheLine = "CACHE-CONTROL: max-age=1800\n";
						String locLine = "LOCATION: " + "http://"
                                + getLocalIpAddress(mNetIf)
								+ ":8008" + "/ssdp/device-desc.xml\n";
						String configIdUpnpLine = "CONFIGID.UPNP.ORG: 7339\n";
						String bootIdUpnpLine = "BOOTID.UPNP.ORG: 7339\n";
						String usnLine = "USN: uuid:ESHINE\n\n";
						// Lines end with "\n", and the USN line adds the blank line that ends the
						// header block.
						String data = httpLine + stLine + hostLine + extLine
								+ cacheLine + locLine + configIdUpnpLine
								+ bootIdUpnpLine + usnLine;
						// data.length() counts characters; it matches the byte count here because
						// every part of the reply is ASCII. The reply goes from the unicast socket
						// back to the sender's address and port.
						DatagramPacket responsePacket = new DatagramPacket(
								data.getBytes(), data.length(),
								new InetSocketAddress(packet.getAddress(),
										packet.getPort()));
						mUnicastSocket.send(responsePacket);
						PlayerActivity.showIP();
					}
				}
			} catch (IOException e) {
				// Errors from a single packet are logged and the loop continues. After shutdown
				// closes the socket, receive fails and the loop ends on the cleared flag.
				Log.e(LOG_TAG, "SSDP fail.", e);
			}
		}
		if (mMulticastSocket != null)
			mMulticastSocket.close();
		if (mUnicastSocket != null)
			mUnicastSocket.close();
		Log.e(LOG_TAG, "SSDP shutdown.");
	}

	public synchronized void shutdown() {
		mRunning = false;
		// wakes the thread blocked in receive
		if (mMulticastSocket != null)
			mMulticastSocket.close();
	}

	/**
	 * Uses a fresh 1024-byte buffer each time; a longer datagram is cut to that size.
	 */
	private DatagramPacket receive() throws IOException {
		byte[] buf = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		mMulticastSocket.receive(packet);
		return packet;
	}

	/**
	 * Skips the start line and returns the trimmed value of the first header whose name matches
	 * key in any letter case, or null. For example, "ST: urn:x" with key "st" gives "urn:x"; lines
	 * without a colon are skipped.
	 */
	private String parseHeaderValue(String packet, String key) {
		Scanner lineScanner = new Scanner(packet);
		lineScanner.nextLine(); // Skip the start line.
		while (lineScanner.hasNextLine()) {
			String line = lineScanner.nextLine();
			int separator = line.indexOf(':');
			if (separator == -1)
				continue;
			String headerName = line.substring(0, separator);
			if (key.equalsIgnoreCase(headerName.trim())) {
				return line.substring(separator + 1).trim();
			}
		}
		return null;
	}

	private String parseHeaderValue(DatagramPacket packet, String key) {
		// Decodes the whole buffer, not just the received length. The unused zero bytes join the
		// last line, and trim, which removes characters up to U+0020, strips them from a value
		// found there.
		return parseHeaderValue(new String(packet.getData()), key);
	}

	/*
	 * Returns the first line of the HTTP packet.
	 */
	private String parseStartLine(String packet) {
		Scanner lineScanner = new Scanner(packet);
		return lineScanner.nextLine();
	}

	private String parseStartLine(DatagramPacket packet) {
		// Decodes the whole packet buffer and returns the text before the first line break.
		return parseStartLine(new String(packet.getData()));
	}
}
