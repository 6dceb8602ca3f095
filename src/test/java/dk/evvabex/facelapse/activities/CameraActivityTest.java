/*
 * Walks a picture from the overview's take-photo button to the crop screen. Two cameras are
 * registered with Robolectric's camera shadow, and MainActivity's click is followed into
 * CameraActivity. Nothing in the test environment calls back for the surface or the shutter, so
 * the test calls surfaceCreated and onPictureTaken itself and passes a real JPEG. The SurfaceView
 * shadow set in @Config gives every SurfaceView a holder whose Surface exists but is released. The
 * checks cover the stored camera choice, the opened camera id, the image-data path in the
 * CropActivity intent and the size of the raw picture.
 */
package dk.evvabex.facelapse.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.TestData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.PrefProvider;
import dk.evvabex.facelapse.providers.StorageProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Take a picture from the project overview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.ShadowDeviceSurfaceView.class)
public class CameraActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * As on a device, the holder has a Surface that is not valid before surfaceCreated; Robolectric's
     * holder has none.
     */
    @Implements(SurfaceView.class)
    public static class ShadowDeviceSurfaceView extends ShadowSurfaceView {
        /**
         * Built once per shadow, so repeated getHolder calls on one view return the same holder
         * and the same Surface.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            {
                // Releasing the Surface straight away makes it report as not valid while it stays
                // non-null.
                surface.release();
            }

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void takenPictureIsAddedToProjectAndCropped() throws Exception {
        // Registers camera 0 as back-facing and camera 1 as front-facing, so a switch away from
        // the first has a second camera to open.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        Project project = TestData.project(app, "Me");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.fab_take_and_add_photo).performClick();
        // Runs what the click posted to the main thread, so the started activity is queued before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        // Robolectric's SurfaceView never reports its surface: call back as the system would.
        activity.surfaceCreated(activity.cameraSurface.getHolder());
        // A non-null camera shows that surfaceCreated opened one.
        assertNotNull(activity.cameraSurface.camera);

        // Starting on camera 0, one switch stores 1 in the preferences and opens camera 1.
        activity.clickSwitchCamera(activity.findViewById(R.id.imageButtonSwitchCamera));
        assertEquals(1, PrefProvider.getInt(app, CameraActivity.PREF_SELECTED_CAMERA));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        activity.clickTakePicture(activity.findViewById(R.id.imageButtonTakePicture));
        // Robolectric's camera hands the JPEG callback an empty byte[]; feed a real JPEG instead.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encoding the 64 by 48 bitmap at quality 90 gives JPEG bytes, and the raw file's size is
        // checked against them below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        activity.cameraSurface.onPictureTaken(jpeg.toByteArray(), activity.cameraSurface.camera);

        // Polls through TestData.idleUntil, with 20000 as its limit, until an activity start is
        // queued; peeking leaves the intent in place for the next line to take.
        TestData.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertNotNull("CropActivity not started", crop);
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // Until it is cropped the picture has no edited.jpg, so only its image_info lists it.
        File info = StorageProvider.getImageDataFiles(app, project).get(0);
        assertEquals(info.toString(), crop.getStringExtra(CropActivity.IMAGE_DATA_FILE));
        // The raw picture lies in the same folder as the image_info file; reading it back as 64 by
        // 48 shows the captured JPEG was stored at the size it was taken.
        Bitmap raw = BitmapFactory.decodeFile(new File(info.getParentFile(), StorageProvider.FILE_IMAGE_RAW).getPath());
        assertEquals(64, raw.getWidth());
        assertEquals(48, raw.getHeight());
    }
}
