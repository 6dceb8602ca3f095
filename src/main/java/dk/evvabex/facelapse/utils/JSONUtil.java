/*
 * Both methods log failures under TAG instead of throwing, so callers never see an exception.
 * After a failed write the file may be missing or partly written. A failed read gives null.
 */
package dk.evvabex.facelapse.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes one JSONObject per file, as UTF-8 text.
 */
public class JSONUtil {
    private static final String TAG = "JSONUtil";

    public static void saveToFile(File file, JSONObject o) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(o.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "saveToFile: " + file, e);
        }
    }

    /**
     * Returns null when the file is missing, unreadable or not a JSON object.
     */
    public static JSONObject loadFromFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                // The buffer is sized from file.length(). An empty file yields "", which fails to
                // parse and so returns null.
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                // A single read may return fewer bytes than asked for, so reading loops until the
                // buffer is full.
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    // An end of stream (-1) before the buffer is full stops the loop, so a file
                    // that shrank is parsed from the bytes actually read.
                    if (n < 0) break;
                    read += n;
                }
                // Only the first read bytes are decoded, so unfilled zeros in the buffer are never
                // parsed.
                return new JSONObject(new String(bytes, 0, read, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "loadFromFile: " + file, e);
            return null;
        }
    }
}
