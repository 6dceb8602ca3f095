/*
 * Background service that re-edits every image of one project. The intent carries the path of the
 * project's JSON file. Each image is cut and rotated, scaled to the project's final size and
 * written to its edited.jpg. After each image, its data is marked edited, saved back to
 * image_info, and a local REFRESH_DATA_INTENT broadcast is sent. Intents are handled one at a time
 * on the IntentService worker thread.
 */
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
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class EditProject extends IntentService implements FinishedCallback {

    /**
     * The extra key string is IMAGE_DATA_FILE, the same text EditImage uses, so callers put the
     * project file path under that key.
     */
    public static final String PROJECT_FILE = "IMAGE_DATA_FILE";
    public static final String REFRESH_DATA_INTENT = "REFRESH_DATA_INTENT";
    private static final String TAG = "EditProject";
    private File projectDataFile;
    private Project project;
    private Looper looper;

    public EditProject(String name) {
        super(name);
    }

    /**
     * The no-argument constructor lets the system instantiate the service.
     */
    public EditProject() {
        super(TAG);
    }

    private void loadImageData(Intent intent) {
        Bundle extras = intent.getExtras();
        // A missing extras bundle is treated like a missing path.
        String projectDataFilePath = extras == null ? null : extras.getString(PROJECT_FILE);

        if (projectDataFilePath != null) {
            projectDataFile = new File(projectDataFilePath);

            JSONObject jsonObject = JSONUtil.loadFromFile(projectDataFile);
            // project is assigned before the loop because edit() reads its final size.
            project = new Project(jsonObject);
            ArrayList<ImageData> imageDatas = project.getImageDatas(getApplicationContext());

            for (ImageData imageData : imageDatas) {
                try {
                    BitmapUtil.saveBitmap(edit(imageData), StorageProvider.getEditedPicture(getApplicationContext(), imageData));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageData.setIsEdited(true);
                JSONUtil.saveToFile(StorageProvider.pictureData(getApplicationContext(), imageData), imageData.toJSON());
                // One broadcast per image lets listeners refresh as each image finishes rather
                // than only at the end.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(REFRESH_DATA_INTENT));
            }
        } else {
            // Without a path nothing is edited and the service stops.
            stopSelf();
        }
    }

    private Bitmap edit(ImageData imageData) throws IOException {
        return BitmapUtil.createResizedBitmap(
                BitmapUtil.cutAndRotate(imageData, getApplicationContext()),
                project.getFinalSize().x,
                project.getFinalSize().y);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loadImageData(intent);
    }

    @Override
    public void finished() {

    }
}
