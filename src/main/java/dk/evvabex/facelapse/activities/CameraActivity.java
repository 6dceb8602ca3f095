/*
 * Full-screen camera screen that shows a CameraSurface preview, lays out its toolbar for the
 * current orientation and adds each file passed to pictureSaved to the current project. The
 * preview resumes when its surface is created, or in onResume if the surface is already valid, and
 * pauses in onPause. onResume also reapplies the camera id stored under PREF_SELECTED_CAMERA,
 * which clickSwitchCamera updates. rotateUi runs on surface creation, on configuration changes and
 * before each capture, and sets preview and saved-picture rotation through
 * setCameraDisplayOrientation. The static instance lets another screen close this one.
 */
package dk.evvabex.facelapse.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.evvabex.facelapse.AnalyticsApplication;
import dk.evvabex.facelapse.Handler.ProjectHandler;
import dk.evvabex.facelapse.Interfaces.CameraInterface;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.providers.PrefProvider;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.surfaceViews.CameraSurface;

import java.io.File;

@SuppressWarnings("deprecation")
public class CameraActivity extends AppCompatActivity implements CameraInterface, SurfaceHolder.Callback {
    /**
     * Preference key for the chosen camera id; written on every switch and read back in onResume.
     */
    public static final String PREF_SELECTED_CAMERA = "PREF_SELECTED_CAMERA";
    /**
     * Set in onCreate and cleared in onDestroy. CropActivity reads it to finish this activity.
     */
    public static CameraActivity instance = null;
    private static final String TAG = "CameraActivity";
    /**
     * Holder of the preview surface; whether its surface is valid decides if onResume can resume
     * the preview directly or must leave that to surfaceCreated.
     */
    private SurfaceHolder cameraSurfaceHolder;

    CameraSurface cameraSurface;
    ImageButton imageButtonSwitchCamera, imageButtonSettings;
    LinearLayout linearLayoutCameraToolbar;
    ImageButton imageButtonTakePicture;

    /**
     * Analytics tracker from the application; a screen view is sent on every resume.
     */
    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera);

        linearLayoutCameraToolbar = (LinearLayout) findViewById(R.id.camera_toolbar_layout);

        FrameLayout cameraSurfaceFrameLayout = (FrameLayout) findViewById(R.id.camera_frame);

        cameraSurface = new CameraSurface(getApplicationContext(), this);
        cameraSurfaceHolder = cameraSurface.getHolder();
        // Registering this activity as holder callback is what makes surfaceCreated start the
        // preview once the surface exists.
        cameraSurfaceHolder.addCallback(this);
        cameraSurfaceFrameLayout.addView(cameraSurface);

        setRotationAnimation();

        imageButtonSettings = (ImageButton) findViewById(R.id.imageButtonImageOptions);
        imageButtonTakePicture = (ImageButton) findViewById(R.id.imageButtonTakePicture);
        imageButtonSwitchCamera = (ImageButton) findViewById(R.id.imageButtonSwitchCamera);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraSurface.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before the first surfaceCreated the surface is not valid yet, so resuming here is
        // skipped and surfaceCreated does it instead.
        if (cameraSurfaceHolder.getSurface().isValid()) {
            cameraSurface.resume();
            Log.i(TAG, "onResume: ");
        }
        // Reapplied on every resume so the camera picked with clickSwitchCamera is used again
        // after pausing or restarting.
        cameraSurface.setCamera(PrefProvider.getInt(this, PREF_SELECTED_CAMERA));

        mTracker.setScreenName("CameraActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points at this object, so a newer instance created before
        // this one is destroyed keeps its reference.
        if (instance == this) instance = null;
    }

    @Override
    public void pictureSaved(File savedFile) {
        // The current project is looked up again for each saved file, so a picture goes to
        // whichever project is current at save time.
        ProjectHandler.addPictureFile(this, savedFile, StorageProvider.currentProject(this));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Once the surface exists the preview starts, and UI and camera orientation are matched to
        // the current configuration.
        cameraSurface.resume();
        Log.i(TAG, "surfaceCreated: ");
        rotateUi(getResources().getConfiguration());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation is reapplied only while the surface is valid; otherwise surfaceCreated will
        // apply it later.
        if (cameraSurface.getHolder().getSurface().isValid()) {
            rotateUi(newConfig);
        }
    }

    /**
     * Both branches set the camera orientation, or show a toast when the surface holds no camera,
     * then move the toolbar: landscape makes it a vertical column at the right edge, portrait a
     * horizontal row at the bottom. The rule for the opposite edge is removed only from API 17 on;
     * below that both edge rules remain set.
     */
    private void rotateUi(Configuration newConfig) {
        // Any orientation other than landscape and portrait leaves the UI unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (cameraSurface.camera != null) {
                setCameraDisplayOrientation(this, cameraSurface.getCameraId(), cameraSurface.camera);
            } else {
                Toast.makeText(getApplicationContext(), "Camera Hardware error!", Toast.LENGTH_SHORT).show();
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayoutCameraToolbar.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            setViewVisible(imageButtonSwitchCamera);
            setViewVisible(imageButtonTakePicture);
            linearLayoutCameraToolbar.setLayoutParams(params);
            linearLayoutCameraToolbar.setOrientation(LinearLayout.VERTICAL);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (cameraSurface.camera != null) {
                setCameraDisplayOrientation(this, cameraSurface.getCameraId(), cameraSurface.camera);
            } else {
                Toast.makeText(getApplicationContext(), "Camera Hardware error!", Toast.LENGTH_SHORT).show();
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayoutCameraToolbar.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            setViewVisible(imageButtonTakePicture);
            setViewVisible(imageButtonSwitchCamera);
            linearLayoutCameraToolbar.setLayoutParams(params);
            linearLayoutCameraToolbar.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    /**
     * Switching to GONE and back to VISIBLE makes the view go through layout again, and
     * bringToFront moves it above its siblings in the parent.
     */
    private void setViewVisible(View v) {
        v.setVisibility(View.GONE);
        v.setVisibility(View.VISIBLE);
        v.bringToFront();
    }

    /**
     * Combines the sensor mounting angle from CameraInfo with the display rotation. Back camera
     * mounted at 90, display at 90: (90 - 90 + 360) % 360 = 0 for both preview and picture. Front
     * camera mounted at 270, display at 0: picture gets 270, preview (360 - 270) % 360 = 90.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Stays 0 if the display reports a value outside the four Surface constants.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }


        int result, pictureRotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            pictureRotation = result;
            // The front preview is mirrored, so it turns the other way. pictureRotation keeps the
            // unmirrored value for the saved picture.
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 before the modulo keeps the result non-negative when degrees exceeds the
            // mounting angle, e.g. (90 - 180 + 360) % 360 = 270.
            result = (info.orientation - degrees + 360) % 360;
            pictureRotation = result;
        }

        // Affects only the preview; the saved JPEG rotation is set separately through the
        // parameters below.
        camera.setDisplayOrientation(result);


        // Parameters are read, changed and written back, because a change to the Parameters object
        // has no effect until setParameters is called.
        Camera.Parameters params = camera.getParameters();

        params.setRotation(pictureRotation);
        camera.setParameters(params);
    }

    /**
     * Makes rotation changes crossfade rather than use the default rotation animation.
     */
    private void setRotationAnimation() {
        // The rotationAnimation window attribute is available from API 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.rotationAnimation =
                    WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
            win.setAttributes(winParams);
        }
    }

    /**
     * Orientation is synced right before capture so the picture rotation parameter matches the
     * current display rotation.
     */
    public void clickTakePicture(View view) {
        if (cameraSurface.getHolder().getSurface().isValid()) {
            rotateUi(getResources().getConfiguration());
        }
        cameraSurface.takePicture();
    }

    public void clickCameraSettings(View view) {
    }

    /**
     * Advances to the next camera, then shows the front-camera icon when the new id is 0 and the
     * rear-camera icon for any other id. The id is stored so onResume opens the same camera again.
     */
    public void clickSwitchCamera(View view) {
        cameraSurface.nextCamera();
        if (cameraSurface.getCameraId() == 0) {
            ((ImageButton) view).setImageResource(R.drawable.ic_camera_front_white_48dp);
        } else {
            ((ImageButton) view).setImageResource(R.drawable.ic_camera_rear_white_48dp);
        }
        PrefProvider.setInt(this, PREF_SELECTED_CAMERA, cameraSurface.getCameraId());
    }
}
