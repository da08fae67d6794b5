/*
 * Stand-in for the device's serial port (native code on the till). It opens the named device
 * file as its input stream; the baud rate and flags are taken and not applied.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SerialPort {
	private final FileInputStream input;

	public SerialPort(File device, int baudrate, int flags) throws IOException {
		input = new FileInputStream(device);
	}

	public InputStream getInputStream() {
		return input;
	}

	public void close() {
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
