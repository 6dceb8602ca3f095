package dk.evvabex.facelapse.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class EditImage extends IntentService implements FinishedCallback {

    /**
     * Intent extra key. Its value is the absolute path to an image's image_info JSON.
     */
    public static final String IMAGE_DATA_FILE = "IMAGE_DATA_FILE";
    public static final String REFRESH_DATA_INTENT = "REFRESH_DATA_INTENT";
    private static final String TAG = "EditImage";
    private File imageDataFile;
    private ImageData imageData;
    private Looper looper;
    private Project project;

    /**
     * The parent project is loaded because edit() needs its final size. The edited bitmap
     * overwrites edited.jpg. After an IOException, or without a path, imageData is null, so
     * finished() neither saves the image data again nor broadcasts a refresh.
     */
    private void loadImageData(Intent intent) {
        Bundle extras = intent.getExtras();
        String imageDataFilePath = extras == null ? null : extras.getString(IMAGE_DATA_FILE);

        if (imageDataFilePath != null) {
            imageDataFile = new File(imageDataFilePath);

            JSONObject jsonObject = JSONUtil.loadFromFile(imageDataFile);
            imageData = new ImageData(jsonObject);

            File projectFile = StorageProvider.getProjectFile(getApplicationContext(), imageData.getParentId());
            jsonObject = JSONUtil.loadFromFile(projectFile);
            project = new Project(jsonObject);

            try {
                BitmapUtil.saveBitmap(edit(), StorageProvider.getEditedPicture(getApplicationContext(), imageData));
            } catch (IOException e) {
                e.printStackTrace();
                imageData = null;
            }
        } else {
            imageData = null;
            stopSelf();
        }
    }

    /**
     * Creates an IntentService.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public EditImage(String name) {
        super(name);
    }

    /**
     * The no-argument constructor lets the system instantiate the service. TAG names the worker
     * thread.
     */
    public EditImage() {
        super(TAG);
    }

    /**
     * Crop and rotate first, then scale to the project's final width x and height y.
     */
    private Bitmap edit() throws IOException {
        return BitmapUtil.createResizedBitmap(
                BitmapUtil.cutAndRotate(imageData, getApplicationContext()),
                project.getFinalSize().x,
                project.getFinalSize().y);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. finished() is called only
     * when loadImageData wrote the edited picture.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        loadImageData(intent);
        if (imageData != null) finished();
    }

    @Override
    public void finished() {
        // The edited flag is persisted to image_info before the broadcast, so listeners reload the
        // updated data.
        imageData.setIsEdited(true);
        JSONUtil.saveToFile(StorageProvider.pictureData(getApplicationContext(), imageData), imageData.toJSON());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(REFRESH_DATA_INTENT));
    }
}
