/*
 * Writes one bitmap to a file as a full-quality JPEG on a background thread, then reports
 * completion through FinishedCallback. The constructor fixes the target file and callback;
 * doInBackground compresses only the first bitmap passed to execute, and onPostExecute then calls
 * finished on the UI thread. Any exception while writing is logged and swallowed, so finished is
 * called even when nothing was saved.
 */
package dk.evvabex.facelapse.Handler;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import dk.evvabex.facelapse.Interfaces.FinishedCallback;

import java.io.File;
import java.io.FileOutputStream;

public class SaveBitmapAsync extends AsyncTask<Bitmap, Void, Void> {
    private static final String TAG = "SaveBitmapAsync";
    File file;
    private final FinishedCallback finishedCallback;

    public SaveBitmapAsync(File file, FinishedCallback finishedCallback) {
        this.finishedCallback = finishedCallback;
        this.file = file;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        finishedCallback.finished();
    }

    @Override
    protected Void doInBackground(Bitmap... bitmaps) {
        FileOutputStream oStream;
        try {
            oStream = new FileOutputStream(file);
            Log.d(TAG, "doInBackground() returned: osteam");
            // Quality 100 is the maximum JPEG quality; extra bitmaps passed to execute are
            // ignored.
            bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, oStream);
            Log.d(TAG, "doInBackground() returned: compress");
            oStream.flush();
            Log.d(TAG, "doInBackground() returned: flush");
            oStream.close();
            Log.d(TAG, "doInBackground() returned: "+file);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "doInBackground() returned: failed");
        }
        return null;
    }
}
