/*
 * Runs a NanoHTTPD server that starts listening as soon as it is built. On a POST, the multipart
 * body is parsed into temporary files. The first file with a non-empty client name is copied into
 * root and reported to the static webAction listener. A failure, or any other method, gets the
 * upload form.
 */
package fi.iki.elonen;

import android.util.Log;

import com.video.WebActionListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes uploads: a file posted in a multipart form is saved into the root folder and handed to
 * webAction; any other request gets the upload form.
 */
public class MyHTTPD extends NanoHTTPD {
    private static final String TAG = "WEBSERVER";
    private static final String FORM = "<html><body><form method=\"post\" enctype=\"multipart/form-data\">"
            + "<input type=\"file\" name=\"file\"><input type=\"submit\" value=\"Upload\"></form></body></html>";
    /**
     * Static, so it is shared by every server instance and must be set before the first upload
     * arrives.
     */
    public static WebActionListener webAction;
    private final File root;

    public MyHTTPD(int port, File root) throws IOException {
        super(port);
        this.root = root;
        // Starting in the constructor means the port is bound, or IOException is thrown, before
        // the object is returned.
        start();
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (Method.POST.equals(session.getMethod())) {
            Map<String, String> files = new HashMap<String, String>();
            try {
                // parseBody maps each form field to a temporary file path; getParms then gives the
                // client-side file name under the same field.
                session.parseBody(files);
                for (Map.Entry<String, String> upload : files.entrySet()) {
                    String name = session.getParms().get(upload.getKey());
                    if (name == null || name.length() == 0) {
                        continue;
                    }
                    // Only the last path part is kept, so a name like dir/a.jpg is saved as a.jpg
                    // in root.
                    File saved = new File(root, new File(name).getName());
                    Files.copy(Paths.get(upload.getValue()), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Log.e(TAG, "uploaded " + saved.getAbsolutePath());
                    webAction.onAction("upload", saved.getAbsolutePath());
                    // Only the first named upload is handled, and the reply body is its saved
                    // path.
                    return newFixedLengthResponse(saved.getAbsolutePath());
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return newFixedLengthResponse(FORM);
    }
}
