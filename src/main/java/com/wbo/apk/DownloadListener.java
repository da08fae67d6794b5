/*
 * Declares an empty listener interface with no methods to implement.
 */
package com.wbo.apk;

public interface DownloadListener {
}
