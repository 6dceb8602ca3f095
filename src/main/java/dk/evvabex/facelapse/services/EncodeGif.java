/*
 * Background service shaped like the single-image editor: onHandleIntent calls loadImageData and
 * then finished on the IntentService worker thread. finished marks the held ImageData as edited,
 * writes its JSON to image_info and sends a local REFRESH_DATA_INTENT broadcast. edit() crops and
 * rotates that image and scales it to the project's final size.
 */
package dk.evvabex.facelapse.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import dk.evvabex.facelapse.Interfaces.FinishedCallback;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.BitmapUtil;
import dk.evvabex.facelapse.utils.JSONUtil;

import java.io.File;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class EncodeGif extends IntentService implements FinishedCallback {

    public static final String IMAGE_DATA_FILE = "IMAGE_DATA_FILE";
    public static final String REFRESH_DATA_INTENT = "REFRESH_DATA_INTENT";
    private static final String TAG = "EditImage";
    private File imageDataFile;
    private ImageData imageData;
    private Looper looper;
    private Project project;

    private void loadImageData(Intent intent) {

    }

    /**
     * Creates an IntentService.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public EncodeGif(String name) {
        super(name);
    }

    /**
     * The no-argument constructor lets the system instantiate the service, naming the worker
     * thread after TAG.
     */
    public EncodeGif() {
        super(TAG);
    }

    private Bitmap edit() throws IOException {
        return BitmapUtil.createResizedBitmap(
                BitmapUtil.cutAndRotate(imageData, getApplicationContext()),
                project.getFinalSize().x,
                project.getFinalSize().y);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loadImageData(intent);
        finished();
    }

    @Override
    public void finished() {
        // The flag is set before saving so that the written JSON includes it.
        imageData.setIsEdited(true);
        JSONUtil.saveToFile(StorageProvider.pictureData(getApplicationContext(), imageData), imageData.toJSON());
        // The broadcast follows the save, so receivers that reload image data read the new flag.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(REFRESH_DATA_INTENT));
    }
}
