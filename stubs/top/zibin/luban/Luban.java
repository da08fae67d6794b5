/*
 * Stand-in for the Luban picture compressor (not served). syncLaunch() writes each loaded picture
 * into the target dir under the name that the rename listener gives (its own name without one):
 * a file at or under ignoreBy KB is copied as it is, a bigger one is decoded, scaled so that its
 * longer side is at most 1280 pixels, and written again as JPEG.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Luban {
    private static final int MAX_SIDE = 1280;
    private final List<File> files = new ArrayList<File>();
    private int ignoreKB = 100;
    private String targetDir;
    private OnRenameListener renameListener;

    public static Luban with(Context context) {
        return new Luban();
    }

    public Luban load(File file) {
        files.add(file);
        return this;
    }

    public Luban load(List<File> list) {
        files.addAll(list);
        return this;
    }

    public Luban ignoreBy(int kb) {
        ignoreKB = kb;
        return this;
    }

    public Luban setTargetDir(String dir) {
        targetDir = dir;
        return this;
    }

    public Luban setRenameListener(OnRenameListener listener) {
        renameListener = listener;
        return this;
    }

    /** A picture that can't be read or written is left out and logged. */
    public List<File> syncLaunch() {
        List<File> results = new ArrayList<File>();
        for (File file : files) {
            String name = renameListener == null ? file.getName() : renameListener.rename(file.getAbsolutePath());
            File target = new File(targetDir, name);
            try {
                if (file.length() <= ignoreKB * 1024L) {
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    compress(file, target);
                }
                results.add(target);
            } catch (IOException e) {
                Log.e("Luban", e.toString());
            }
        }
        return results;
    }

    private void compress(File source, File target) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("not a picture: " + source);
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > MAX_SIDE) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_SIDE / longer,
                    bitmap.getHeight() * MAX_SIDE / longer, true);
        }
        OutputStream out = new FileOutputStream(target);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        } finally {
            out.close();
        }
    }
}
