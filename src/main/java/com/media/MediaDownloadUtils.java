/*
 * Polls a media server on one scheduled thread and copies the file list it returns into whichever
 * of two folders the VIDEOSOURCE preference does not name. Each tick asks at terminal level, then
 * store, then company level. It stops at the first level whose reply lists files under a changed
 * timestamp and leaves at least one downloaded file. Files land in a temp folder. Large JPEG and
 * PNG images are compressed by Luban into the target folder and the rest are moved there. Then the
 * folder path is posted to PlayerActivity's handler and the timestamp is saved.
 */
package com.media;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.video.PlayerActivity;
import com.video.util.FileUtil;
import com.wbo.apk.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnRenameListener;

public class MediaDownloadUtils
{
    private static final String TAG = "PIPI";
    protected MediaDownloadAPI mApiCheck;

    private File mFile;
    private Thread mThread;
    private Call<ResponseBody> mCall;

    private String lastTimestamp = "";
    public String baseURL = ".mediahost.example/";
    /**
     * Starts with "/", so Retrofit resolves it from the root of the base host. checkAndDownload
     * appends a prefix below and an id, e.g. checkURL + "store_code=" + store id.
     */
    public String checkURL = "/api_v1/posmedia/getmedia?";
    public String downloadURL = "";

    public String COMPANY = "company_level=";
    public String STORE = "store_code=";
    public String TERMID = "terminal_id=";

    private String mVideoPath;
    private static final String PATH_CHALLENGE_VIDEO = "/sdcard/epos/";
    private String TEMP_Path = "/sdcard/posmedia/temp/";
    private File TEMP_FOLDER;
    private Luban luban;

    /**
     * Set true at the start of checkAndDownload and false on each normal return, so scheduled
     * ticks skip while a check runs.
     */
    private AtomicBoolean working = new AtomicBoolean(false);

    private int RUN = 0;
    /**
     * Size limit in bytes: a 1,500-byte .jpg gets compressed, while an 800-byte one is moved as it
     * is.
     */
    private long MAX_PICTURE_LENGTH = 1024;

    private ScheduledExecutorService httpExe = null;

    public MediaDownloadUtils() {
        if (mApiCheck == null) {
            Log.e(TAG, "start media http downloader");
            mApiCheck = MediaApiHelper
                    .getInstance()
                    .buildRetrofit("https://" + PlayerActivity.WBO_SITE + ".m" + baseURL)
                    .createService(MediaDownloadAPI.class);
            Log.e(TAG, "base url  " + PlayerActivity.WBO_SITE + baseURL);

            httpExe = Executors.newSingleThreadScheduledExecutor();
            setupFolder();
        }
    }

    /**
     * First run comes 10 seconds after this call, then every WBO_POLL_SECONDS. Each call adds
     * another repeating task to the same single thread.
     */
    public void init(){
        httpExe.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run()
            {
                if(working.get())
                    return;

                // True means new media were installed, so the store and company levels are not
                // asked on this tick.
                if(checkAndDownload(TERMID,PlayerActivity.WBO_TERMINAL))
                    return;
                if(checkAndDownload(STORE,PlayerActivity.WBO_STORE))
                    return;

                checkAndDownload(COMPANY,PlayerActivity.WBO_COMPANY_LEVEL);

            }
        }, 10, PlayerActivity.WBO_POLL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Written under the key checkTimeStamp reads; apply saves to disk asynchronously.
     */
    private void saveTS(String ts){
        PreferenceManager.getDefaultSharedPreferences(PlayerActivity.instance).edit().putString("WBOLASTDL",ts).apply();
    }

    private boolean hasTempFiles(){
        if(TEMP_FOLDER==null)
            return false;
        if(TEMP_FOLDER.exists()==false){
            return false;
        }
        return TEMP_FOLDER.listFiles().length>0;
    }

    /**
     * 判断是否需要压缩
     */
    private boolean needCompress(File item){
        // Only plain files larger than MAX_PICTURE_LENGTH ending in .jpg, .jpeg or .png, in any
        // case, qualify. A 2,048-byte "Logo.PNG" does; a 2,048-byte "clip.mp4" does not.
        if(!item.isDirectory()&&item.length()>MAX_PICTURE_LENGTH&&
                (item.getName().toLowerCase().endsWith(".jpg")
                        ||item.getName().toLowerCase().endsWith(".jpeg")
                        ||item.getName().toLowerCase().endsWith(".png")))
            return true;
        return false;
    }

    /**
     * Asks the server for the media list at one level (name is the query prefix, id its value) and
     * installs the list when it is new. Returns true only if the reply parsed, status or success
     * was 1, files were listed, the timestamp changed and at least one file downloaded. Any other
     * outcome returns false, so init moves on to the next level.
     */
    public boolean checkAndDownload(String name, String id) {

        boolean done = false;
        MediaResult result = null;
        try {
            working.set(true);
            Log.e(TAG, "result is "+checkURL+" "+name + " " + id);

            Call<ResponseBody> api = mApiCheck.checkFile(checkURL+name + id);
            Response<ResponseBody> response = api.execute();
            String json = response.body().string();
            Log.e(TAG, "result is "+checkURL+" "+name + " " + id+" "+json);
            result = JSON.parseObject(json,MediaResult.class);
            // files holds the list as a JSON string. If it is missing or not an array, allFiles
            // stays empty and the size check below rejects the reply.
            if (result.files.startsWith("[")) {
                result.allFiles.addAll(JSON.parseObject(result.files,ArrayList.class));
            }
            done = true;

        } catch (Exception e) {
            Log.e(TAG, "error checking " + e.toString());
        }

        if (result != null && (result.status == 1 || result.success == 1) && result.allFiles.size() > 0) {
            // compare timestamp;
            if (checkTimeStamp(result.lastupdatetime)) {
                // download files
                ArrayList<String> data = result.allFiles;

                File[] fs;
                FileUtil.deleteFiles(TEMP_Path);

                for (int i = 0; i < data.size(); i++) {
                    try {
                        downloadFile(data.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(hasTempFiles()){
                    // getStoredPath(true) picks the folder VIDEOSOURCE does not name: a stored
                    // value containing /patha/ gives pathb, and anything else gives patha.
                    String storedPath = getStoredPath(true);
                    FileUtil.deleteFiles(storedPath);
                    fs = TEMP_FOLDER.listFiles();
                    List<File> imgs = new ArrayList<File>();
                    // Images that need compression stay in temp for Luban; every other file is
                    // moved into the target by rename.
                    for(File item : fs){
                        Log.e(TAG,"checking "+item.getName());
                        if(needCompress(item)){
                            imgs.add(item);
                        }else{
                            item.renameTo(new File(storedPath + item.getName()));
                        }
                    }

                    if(imgs.size()>0){
                        // syncLaunch compresses on this thread into the target folder. The rename
                        // listener keeps each output's original file name, which the loop below
                        // depends on.
                        Luban.with(PlayerActivity.instance)
                                .load(imgs)
                                .setTargetDir(storedPath)
                                .setRenameListener(
                                        new OnRenameListener() {
                                            @Override
                                            public String rename(String filePath) {
                                                return getFilename(filePath);
                                            }
                                        })
                                .syncLaunch();
                    }

                    // Any temp file with no same-named file in the target is moved as it is, e.g.
                    // an image the compressor wrote no output for. Originals of compressed images
                    // stay in temp.
                    fs = TEMP_FOLDER.listFiles();
                    for (File tempFile : fs) {
                        Log.e(TAG,"compressed nameb "+storedPath + tempFile.getName());
                        String fileName = tempFile.getName();
                        File cp = new File(storedPath + fileName);
                        Log.e(TAG,"compressed nameb "+cp.getAbsolutePath()+" exists? "+cp.exists());
                        if(cp.exists()==false){
                            tempFile.renameTo(new File(storedPath + tempFile.getName()));
                        }
                    }

                    // what = 1, with the target path as obj, tells the player's handler where the
                    // new media are.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = storedPath;
                    PlayerActivity.instance.viewHandler.sendMessage(msg);
                }else{
                    // Nothing arrived, so the timestamp stays unsaved and the same list is tried
                    // again on a later tick.
                    working.set(false);
                    return false;
                }
                try {
                    // Saved last, after the files are in place and the player has been sent the
                    // path.
                    saveTS(result.lastupdatetime);
                }catch (Exception e){
                    Log.e(TAG, "error checking " + e.getMessage());
                }
                working.set(false);
                return done;
            }
        }

        working.set(false);
        return false;
    }

    /**
     * The base folder comes before its subfolders because mkdir creates only one level; folders
     * that already exist are left alone.
     */
    private void setupFolder(){
        String[] paths = new String[]{
                "/sdcard/posmedia",
                "/sdcard/posmedia/pathb/",
                "/sdcard/posmedia/patha/",
                TEMP_Path};

        for(String item : paths) {
            File fs = new File(item);
            if (!fs.exists()) {
                fs.mkdir();
            }
        }

        TEMP_FOLDER = new File(TEMP_Path);
    }

    private String getStoredPath(boolean switchPath){
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(PlayerActivity.instance);
        String patha = "/sdcard/posmedia/patha/";
        String pathb = "/sdcard/posmedia/pathb/";
        String path = sp.getString("VIDEOSOURCE", patha);
        if(switchPath){
            if (path.contains("/patha/")) {
                path = pathb;
            }else {
                path = patha;
            }
        }
        return path;
    }

    /**
     * 通过 Url 获取文件名字
     *
     * @return String
     */
    public String getFilename(String url) {

        // Returns the last segment after "/": "media/a.jpg" gives "a.jpg". split drops trailing
        // empty segments, so "a/b/" gives "b", and a query string stays attached to the name.
        String[] tokens = url.split("/");
        return tokens[tokens.length - 1];
    }


    public void downloadFile( String url) {
        try {
            String filename = (TEMP_Path + getFilename(url)).toLowerCase();

            File file = new File(filename);
            if (file.exists()) {
                file.delete();
            }

            if (mApiCheck == null) {
                Log.e(TAG, "downloadVideo: 下载接口为空了");
                return;
            }
            Log.e(TAG, "download url is "+url);
            mCall = mApiCheck.downloadFile(url);

            try {
                Response<ResponseBody> response = mCall.execute();
                if (response.code() != HttpURLConnection.HTTP_NOT_FOUND) {
                    Log.e(TAG, "download got data need write to " + response.code()+file.getName());
                    writeFile2Disk(response, file, null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True when ts differs from the last value saveTS stored, which means the list has changed.
     */
    private boolean checkTimeStamp(String ts) {
        return !ts.equals(PreferenceManager.getDefaultSharedPreferences(PlayerActivity.instance).getString("WBOLASTDL", ""));
    }

    /**
     * Copies the streamed body into file in 64 KiB reads and closes both streams in finally. An
     * IOException is logged and leaves whatever was already written.
     */
    private void writeFile2Disk( Response<ResponseBody> response, File file, DownloadListener listener) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = response.body().byteStream();
            outputStream = new FileOutputStream(file);
            byte[] data = new byte[1024 * 64];
            int len;
            while ((len = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, len);
            }
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

}
