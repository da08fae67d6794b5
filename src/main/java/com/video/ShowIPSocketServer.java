/*
 * Runs a background thread that listens on PORT. For each accepted connection it calls
 * PlayerActivity.showIP and closes the socket without reading from it.
 */
package com.video;

import java.net.ServerSocket;
import java.net.Socket;

public class ShowIPSocketServer {
	/**
	 * Read each time a server socket is bound, so a change applies at the next rebind.
	 */
	public static int PORT = 9999;

	public ShowIPSocketServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerSocket serverSocket = null;
				try {
					serverSocket = new ServerSocket(PORT);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Socket client = null;
				while (true) {
					try {
						client = serverSocket.accept();
						client.setSoTimeout(10000);
						PlayerActivity.showIP();
					} catch (Exception e) {
						// On any exception the client and server sockets are closed and a new one
						// is bound on the same port before accepting again.
						try {
							client.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							serverSocket.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							serverSocket = new ServerSocket(PORT);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						continue;
					} catch (Throwable t) {
						// errors are ignored; the client is closed below
					}
					try {
						client.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}).start();

	}

}
