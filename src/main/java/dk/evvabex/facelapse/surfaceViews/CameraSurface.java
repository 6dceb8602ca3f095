package dk.evvabex.facelapse.surfaceViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;

import dk.evvabex.facelapse.Handler.SaveBitmapAsync;
import dk.evvabex.facelapse.Interfaces.CameraInterface;
import dk.evvabex.facelapse.Interfaces.FinishedCallback;
import dk.evvabex.facelapse.providers.StorageProvider;

import java.io.File;
import java.io.IOException;

/**
 * Shows the preview of the selected camera. A taken picture is written to the temp JPEG file and
 * handed to the CameraInterface.
 */
@SuppressWarnings("deprecation")
public class CameraSurface extends SurfaceView implements Camera.PictureCallback, FinishedCallback {
    private static final String TAG = "CameraSurface";
    /**
     * The open camera, or null while paused or when it could not be opened.
     */
    public Camera camera;
    private final CameraInterface cameraInterface;
    private int cameraId = 0;
    private File pictureFile;

    public CameraSurface(Context context, CameraInterface cameraInterface) {
        super(context);
        this.cameraInterface = cameraInterface;
    }

    /**
     * Opens the selected camera and starts its preview on this surface.
     */
    public void resume() {
        if (camera != null) return;
        try {
            camera = Camera.open(cameraId);
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "resume: camera " + cameraId, e);
        }
    }

    public void pause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Selects a camera; a negative id selects the first. An open camera is reopened.
     */
    public void setCamera(int id) {
        cameraId = Math.max(id, 0);
        if (camera != null) {
            pause();
            resume();
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    public void nextCamera() {
        int count = Camera.getNumberOfCameras();
        if (count > 0) {
            setCamera((cameraId + 1) % count);
        }
    }

    public void takePicture() {
        if (camera != null) {
            camera.takePicture(null, null, this);
        }
    }

    /**
     * Gets the JPEG of a taken picture. Data that does not decode is dropped.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        camera.startPreview();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            Log.e(TAG, "onPictureTaken: no picture in " + data.length + " bytes");
            return;
        }
        pictureFile = StorageProvider.getTempJpgFile(getContext());
        new SaveBitmapAsync(pictureFile, this).execute(bitmap);
    }

    @Override
    public void finished() {
        cameraInterface.pictureSaved(pictureFile);
    }
}
