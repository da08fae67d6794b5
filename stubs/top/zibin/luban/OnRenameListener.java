/*
 * Stand-in for the Luban picture compressor (not served): names the compressed file.
 */
package top.zibin.luban;

public interface OnRenameListener {
    String rename(String filePath);
}
