/*
 * Extracts a zip archive into a folder by streaming each entry through an 8 KB buffer.
 */
package com.video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {

	/**
	 * Writes every file entry of the zip into the folder, making the entries' folders as needed.
	 */
	public static void unzip(File zipFile, File folder) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Directory entries are skipped; folders come from each file's parent path
				// instead.
				if (entry.isDirectory()) {
					continue;
				}
				File target = new File(folder, entry.getName());
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int len;
					// read returns -1 at the end of the current entry, so this copies exactly one
					// entry.
					while ((len = zis.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					// Closes each output file even when a read fails.
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
