/*
 * Polls an FTP server forever on a background thread and copies the pictures and videos from one
 * remote folder into a local folder that is not the current playback source, then tells the player
 * to switch when it downloaded something. Each poll, downloadNow connects and logs in, then calls
 * checkAndDownload on the terminal folder, then the store's "0" folder, then the site's "0"
 * folder, and stops at the first folder that either downloaded files or matched the last listing.
 * checkAndDownload detects change by hashing the remote listing and comparing it with lastHash,
 * which is shared by every folder and every poll. Each file is fetched through downloadSingleFile,
 * which reconnects and retries on exceptions, and pictures are then recompressed with Luban. Loge
 * writes each message to Logcat and also to the shared FTPLogs buffer.
 */
package com.video;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.video.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import top.zibin.luban.Luban;
import top.zibin.luban.OnRenameListener;

public class POSMediaDownloader {
    private static final String TAG = "PIPI";
    FTPClient mFtpClient;
    /**
     * Hash of the listing that last triggered a download; compared in checkAndDownload for every
     * remote folder, so a listing counts as changed whenever its hash differs from the most recent
     * download.
     */
    String lastHash = "";
    /**
     * Set by checkAndDownload when a listing matches lastHash and reset at the start of each poll;
     * while true, downloadNow does not fall back to the less specific folders.
     */
    boolean contentUnchanged = false;
    PlayerActivity player = null;
    /**
     * Used only by Loge to prefix each buffered log line with the time of day.
     */
    SimpleDateFormat df = new SimpleDateFormat ("HH:mm:ss");

    /**
     * The client is created once and reused for every poll; each poll connects and disconnects it
     * again.
     */
    public POSMediaDownloader(PlayerActivity mediaPlayer) {
        player = mediaPlayer;
        try
        {
            FTPClientConfig ftpConfig = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
            mFtpClient = new FTPClient();
            // 5 * 60 * 1000 = 300000 ms, so connect, data and default socket waits are each
            // limited to five minutes.
            mFtpClient.setConnectTimeout(5 * 60 * 1000);
            mFtpClient.setDataTimeout(5 * 60 * 1000);
            mFtpClient.setDefaultTimeout(5 * 60 * 1000);//毫秒为单位
        } catch (Exception e) {
            Loge(TAG, e.getMessage());
        }
        // Endless polling loop. An exception is caught inside the loop, so polling continues; an
        // interrupted sleep only shortens that wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        Loge(TAG, "start ftp download");
                        downloadNow();
                        Loge(TAG, "SLEEP " + PlayerActivity.WBO_POLL_TIME / 1000 + " SECONDS");
                        Thread.sleep(PlayerActivity.WBO_POLL_TIME);
                    } catch (Exception e) {
                        Loge(TAG, e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the local folder that is not the stored VIDEOSOURCE, so new content never overwrites
     * the folder being played. For example, a stored "/sdcard/posmedia/patha/" (also the default)
     * gives "/sdcard/posmedia/pathb/", and any path without "/patha/" gives patha.
     */
    private String getStoredPath() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(player);
        String path = sharedPreferences.getString("VIDEOSOURCE", "/sdcard/posmedia/patha/");
        if (path.contains("/patha/")) {
            path = "/sdcard/posmedia/pathb/";
        } else {
            path = "/sdcard/posmedia/patha/";
        }
        return path;
    }

    /**
     * Hashes the UTF-8 bytes of input and returns 40 lowercase hex digits. Adding 0x100 forces
     * three hex digits, and substring(1) drops the leading 1, which keeps the zero: byte 0x0a
     * becomes 0x10a, then "10a", then "0a".
     */
    public String makeSHA1Hash(String input)
            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.reset();
        byte[] buffer = input.getBytes(StandardCharsets.UTF_8);
        md.update(buffer);
        byte[] digest = md.digest();

        String hexStr = "";
        for (int i = 0; i < digest.length; i++) {
            hexStr +=  Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return hexStr;
    }


    public void downloadNow()
    {
        // With site S, store T and terminal R, the folders tried are "/posmedia/S/S..." as
        // follows: root "/posmedia/S/0", store default "/posmedia/S/T/0", and terminal
        // "/posmedia/S/T/R".
        String remote_global_path = "/posmedia/" + PlayerActivity.WBO_SITE + "/";
        String remote_root_path = remote_global_path + "0";
        String remote_store_path = remote_global_path + PlayerActivity.WBO_STORE;
        String remote_store_default_path = remote_store_path + "/0";
        String remote_terminal_path = remote_store_path + "/" + PlayerActivity.WBO_TERMINAL;
        Loge(TAG, "FTP ROOT PATH:" + remote_global_path);
        Loge(TAG, "FTP GLOBAL PATH:" + remote_root_path);
        Loge(TAG, "FTP STORE PATH:" + remote_store_path);
        Loge(TAG, "FTP TERMINAL PATH:" + remote_terminal_path);
        try
        {
            Loge(TAG, "FTP Login:" + PlayerActivity.FTP_IP);
            Loge(TAG, "Start FTP Login");
            mFtpClient.connect(InetAddress.getByName(PlayerActivity.FTP_IP), FTP.DEFAULT_PORT);
            // Applied after connect, because connecting resets the client's data connection mode
            // to active.
            mFtpClient.enterLocalPassiveMode();
            boolean loggedIn = mFtpClient.login(PlayerActivity.FTP_USER, PlayerActivity.FTP_PASSWORD);
            Loge(TAG, "FTP LOGIN STATUS:" + loggedIn);
            // Goes on only when the reply to the last command, the login, is a positive
            // completion; otherwise the poll just disconnects.
            if (FTPReply.isPositiveCompletion(mFtpClient.getReplyCode())) {
                // ASCII is used for the listings; downloadSingleFile switches to binary before
                // each transfer.
                mFtpClient.setFileType(FTP.ASCII_FILE_TYPE);
                String download_configured_path = getStoredPath();
                contentUnchanged = false;
                // A folder passes control to the next one when it returns false without marking
                // the content unchanged. This happens when the folder is missing or empty, when an
                // error occurs, or when its listing changed but held no usable media.
                boolean needToSwitch = checkAndDownload(mFtpClient, remote_terminal_path, download_configured_path);
                if (!needToSwitch && !contentUnchanged) {
                    needToSwitch = checkAndDownload(mFtpClient, remote_store_default_path, download_configured_path);
                }
                if (!needToSwitch && !contentUnchanged) {
                    needToSwitch = checkAndDownload(mFtpClient, remote_root_path, download_configured_path);
                }
                // The message has what = 1. Its obj is the full path of the first video found in
                // the download folder, or just the folder path when there is no video.
                if (needToSwitch) {
                    Log.e(TAG, "i downloaded sth");
                    Message m = new Message();
                    m.what = 1;
                    String video = getVideo(download_configured_path);
                    if (video != null) {
                        m.obj = download_configured_path + video;
                    } else {
                        m.obj = download_configured_path;
                    }
                    Log.e(TAG, ((String) m.obj).toLowerCase());
                    player.viewHandler.sendMessage(m);
                }
            }
        } catch (Exception e) {
            Loge(TAG, e.toString());
        } finally {
            if (mFtpClient != null) {
                try {
                    if (mFtpClient.isConnected()) {
                        mFtpClient.logout();
                        mFtpClient.disconnect();
                    }
                } catch (Exception e) {
                    Loge(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the name of the first .mp4 or .flv file in listFiles order, matching the extension
     * in any letter case, or null when there is none.
     */
    private String getVideo(String folder) {
        File f = new File(folder);
        File[] files = f.listFiles();

        for(int index = 0; index < files.length; index++)
        {
            File file = files[index];
            if (file.getName().toLowerCase().endsWith(".mp4") || file.getName().toLowerCase().endsWith(".flv")) {
                return file.getName();
            }
        }

        return null;
    }

    //检查远程文件夹，内容有变化时下载其中的图片和视频
    private boolean checkAndDownload(FTPClient mFtpClient, String remote_path, String download_configured_path) {
        // hasPath also changes the server's working directory. A missing folder returns false
        // without setting contentUnchanged, so the caller tries the next folder.
        if (!hasPath(mFtpClient, remote_path)) {
            return false;
        }
        try {
            Log.e(TAG, "Start Listing File " + remote_path);
            FTPFile[] ftpFiles = mFtpClient.listFiles(remote_path);
            // An empty listing also returns false and leaves lastHash and contentUnchanged
            // untouched.
            if (ftpFiles.length == 0) {
                return false;
            }
            Loge(TAG, "Found files:" + ftpFiles.length);
            List<FTPFile> availableFiles = new ArrayList<>();
            String content = "";
            for (int i = 0; i < ftpFiles.length; i++) {
                FTPFile ftpFile = ftpFiles[i];
                // Zero-size entries are left out of both the hash and the downloads.
                if (ftpFile.getSize() <= 0) {
                    continue;
                }
                // Every other entry is hashed, including non-media entries, so any new, removed,
                // resized or re-timestamped entry counts as a change. For example, one entry gives
                // "a.mp4 Time:1000 Size:5 ".
                content += ftpFile.getName() + " Time:" + ftpFile.getTimestamp().getTimeInMillis() + " Size:" + ftpFile.getSize() + " ";
                // Only pictures and videos whose names resolve to a file directly inside the local
                // folder are queued; see isDirectChildOf.
                if ((isPicture(ftpFile) || isVideo(ftpFile))
                        && isDirectChildOf(download_configured_path, ftpFile.getName())) {
                    availableFiles.add(ftpFile);
                }
            }
            String hash = makeSHA1Hash(content);
            Loge(TAG, content + " hashed:" + hash);
            Loge(TAG, "Last Bashed:" + lastHash + " Now:" + hash);

            if (!lastHash.equalsIgnoreCase(hash)) {
                Loge(TAG, "Contents Changed Need Download New Contents");
                // Local files are cleared before the new set is fetched, so the folder never mixes
                // old and new content.
                FileUtil.deleteFiles(download_configured_path);
                Loge(TAG, "Need Download Files: " + availableFiles.size());
                for (int i = 0; i < availableFiles.size(); i++) {
                    FTPFile ftpFile = availableFiles.get(i);
                    if (ftpFile.getSize() > 0) {
                        Log.e(TAG, "we need download " + ftpFile.getName());
                        String download_path = download_configured_path + "/"  + ftpFile.getName();
                        // A picture is first saved as name + ".tmp". Luban then writes the
                        // compressed copy into the same folder under the original name, which the
                        // rename listener returns, and the .tmp is deleted whether or not
                        // compression succeeded.
                        if (isPicture(ftpFile)) {
                            download_path = download_configured_path + "/"  + ftpFile.getName() + ".tmp";
                        }
                        Log.e(TAG, "we need download " + download_path);
                        // The boolean result is not checked; any outcome continues with the next
                        // file.
                        downloadSingleFile(mFtpClient, remote_path + "/" + ftpFile.getName(),
                                new File(download_path));
                        if (isPicture(ftpFile)) {
                            try {
                                Luban.with(PlayerActivity.instance)
                                        .load(new File(download_path))
                                        .ignoreBy(200)
                                        .setTargetDir(download_configured_path)
                                        .setRenameListener(new OnRenameListener() {
                                            @Override
                                            public String rename(String filePath) {
                                                Log.e(TAG, "rename from " + filePath + " to " + ftpFile.getName());
                                                return ftpFile.getName();
                                            }
                                        })
                                        .syncLaunch();
                            } catch (Exception e) {
                                Log.e(TAG, "compress error " + e.getMessage());
                            }
                            new File(download_path).delete();
                        }
                        Log.e(TAG, "download finish");
                    }
                }
                // The hash is stored after the loop, even if some transfers failed, so an
                // identical listing will not be fetched again. The method returns true only when
                // at least one media file was queued.
                lastHash = hash;
                Log.e(TAG, "to download size " + availableFiles.size());
                return availableFiles.size() > 0;
            } else {
                // A matching listing stops the fallback chain and returns false, so the player is
                // not told to switch.
                contentUnchanged = true;
                Loge(TAG, "Content No Change");
            }
        } catch (Exception e) {
            // On any exception lastHash keeps its old value, so the next poll sees the listing as
            // changed and tries again.
            Loge(TAG, "error " + e.toString());
        }
        return false;
    }

    /**
     * Matches by extension in any letter case, so "CLIP.MP4" counts; directories never do.
     */
    private boolean isVideo(FTPFile file) {
        if (file.isDirectory()) return false;
        if (file.getName().toLowerCase().endsWith(".mp4") || file.getName().toLowerCase().endsWith(".flv")) {
            return true;
        }
        return false;
    }

    /**
     * Same rules as isVideo for .jpg, .jpeg and .png.
     */
    private boolean isPicture(FTPFile file) {
        if (file.isDirectory()) return false;
        if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".jpeg")
                || file.getName().toLowerCase().endsWith(".png")) {
            return true;
        }
        return false;
    }

    /**
     * Canonicalises both paths and accepts a name only if its parent is exactly the base folder.
     * With folder "/sdcard/posmedia/pathb/", the name "x.jpg" passes, while "../x.jpg" (parent
     * /sdcard/posmedia) and "sub/x.jpg" fail. An IOException also counts as a failure.
     */
    private boolean isDirectChildOf(String folder, String name) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            Loge(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Checks that a path exists by changing into it, so on success it leaves the working directory
     * at that path; an exception counts as not found.
     */
    private boolean hasPath(FTPClient mFtpClient, String path) {
        boolean ok = false;
        try {
            ok = mFtpClient.changeWorkingDirectory(path);
        } catch (Exception e) {
            Loge(TAG, e.getMessage());
        }
        Loge(TAG, "Check if Path exists " + path + ":" + ok);
        return ok;
    }

    /**
     * 从FTP服务器下载文件
     *
     * @param ftpClient 用于传输的客户端
     * @param remote 远程文件路径
     * @param newFile 本地目标文件
     * @return 第一次未出异常的下载结果；全部尝试失败时为 false
     */
    public boolean downloadSingleFile(FTPClient ftpClient, String remote, File newFile) {
        Log.e(TAG, "Download From : " + remote + " To :" + newFile.getAbsolutePath());
        File dir = newFile.getParentFile();
        // mkdir creates only the last directory level, so the parent of that directory must
        // already exist.
        if (!dir.exists()) dir.mkdir();
        OutputStream output = null;
        boolean result = false;

        // 最多尝试六次，每次失败后重新连接
        for(int i = 0; i <= 5; i++) {
            try{
                Loge(TAG, "before downlooad : " + remote + " To :" + newFile.getAbsolutePath());
                // Each attempt reopens the local file, which truncates whatever an earlier attempt
                // wrote.
                output = new BufferedOutputStream(new FileOutputStream(newFile)); // 使用输出流下载文件
                // Binary mode keeps media bytes unchanged; ASCII mode could rewrite line endings
                // inside them.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                Loge(TAG, "before really download");
                result = ftpClient.retrieveFile(remote, output); // 执行文件下载
                Loge(TAG, "Download " + remote + " Status: " + result);
                Loge(TAG, "ftp result " + result);
                // The finally block runs before this return completes, so the stream is closed on
                // success as well.
                return result;
            } catch (Exception e) {
                Log.e(TAG, "error dl dl " + i + " " + e.getMessage());
                try {
                    // The partial file is removed before the client reconnects and the loop tries
                    // again.
                    newFile.delete();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                try {
                    // The reconnect uses the mFtpClient field, which is the same object the
                    // callers in this class pass in as ftpClient. Each step has its own catch, so
                    // a failed logout still allows the reconnect.
                    mFtpClient.logout();
                } catch (Exception e2) {
                    Log.e("GOTH", "logout error " + (i + 1) + " " + e2.toString());
                }
                try {
                    mFtpClient.disconnect();
                } catch (Exception e2) {
                    Log.e("GOTH", "disconnect error " + (i + 1) + " " + e2.toString());
                }

                try {
                    mFtpClient.connect(InetAddress.getByName(PlayerActivity.FTP_IP), FTP.DEFAULT_PORT);
                    mFtpClient.enterLocalPassiveMode();
                    mFtpClient.login(PlayerActivity.FTP_USER, PlayerActivity.FTP_PASSWORD);
                } catch (Exception e2) {
                    Log.e("GOSTH", "login failed " + (i + 1) + " " + e2.toString());
                }
            } finally {
                try {
                    if (output != null) {
                        output.close();// 关闭文件流
                    }
                } catch (IOException e2) {
                    Loge(TAG, e2.getMessage());
                }
                Loge(TAG, "download completed");
            }
        }

        // Reached only after all six attempts threw, so result is false here.
        return result;
    }

    /**
     * Besides Logcat, appends a timestamped line to the shared FTPLogs.logs under that list's
     * lock. Once the list reaches MAX_SIZE it is emptied completely before the add, so it then
     * holds just the new line.
     */
    private void Loge(String tag, String message) {
        Log.e(tag, message);

        synchronized (FTPLogs.logs) {
            if (FTPLogs.logs.size() >= FTPLogs.MAX_SIZE) {
                FTPLogs.logs.clear();
            }
            FTPLogs.logs.add(df.format(new Date()) + " " + message);
        }
    }

}
