/*
 * Drives the main screen's pick-and-add button from start to finish under Robolectric with native
 * graphics. The click must start a content picker for images. A JPEG with a known EXIF date is
 * then served through the content resolver at a media URI and returned as the picker's result. The
 * test checks that crop is started on a saved picture whose raw copy has the source's length and
 * whose taken time comes from the EXIF tag.
 */
package dk.evvabex.facelapse.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.TestData;
import dk.evvabex.facelapse.activities.CropActivity;
import dk.evvabex.facelapse.activities.MainActivity;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pick a picture from the device for the current project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPictureTest {
    /**
     * The application Robolectric builds for each test, used as the Context for storage, the
     * content resolver and strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickedPictureIsCopiedWithExifDateAndCropped() throws Exception {
        Project project = TestData.project(app, "Me");
        // setup() runs create, start and resume, so the activity's views exist before the button
        // is clicked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.fab_pick_and_add_photo).performClick();
        // Running the main looper's queued tasks lets any work posted by the click finish before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The support library keeps the fragment's request code in the low 16 bits.
        assertEquals(11, shadowOf(activity).getNextStartedActivityForResult().requestCode & 0xffff);

        File jpeg = TestData.file(app, "holiday.jpg");
        // A small solid bitmap is enough to get a real JPEG on disk; only its byte length is
        // compared later, against the picture's raw copy.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        FileOutputStream out = new FileOutputStream(jpeg);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The DateTime tag is written after compressing, so the file that is served, and whose
        // length is compared, already carries the EXIF block.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2015:06:01 12:30:00");
        exif.saveAttributes();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver answers this URI with the prepared file, so the activity reads the
        // JPEG as if it came from the media store.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(jpeg));

        // Pausing before the result and resuming after it follows Android's order, which delivers
        // onActivityResult before onResume.
        controller.pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // Until it is cropped the picture has no edited.jpg, so only its image_info lists it.
        File info = StorageProvider.getImageDataFiles(app, project).get(0);
        // get(0) relies on the picked picture being the first image data file listed for the
        // project.
        assertEquals(info.toString(), crop.getStringExtra(CropActivity.IMAGE_DATA_FILE));
        ImageData picture = new ImageData(JSONUtil.loadFromFile(info));
        assertEquals(jpeg.length(), picture.getRaw(app).length());
        // "2015:06:01 12:30:00" is read as 1 June 2015 12:30:00 in the default time zone;
        // GregorianCalendar months are zero-based, hence Calendar.JUNE rather than 6.
        assertEquals(new GregorianCalendar(2015, Calendar.JUNE, 1, 12, 30, 0).getTimeInMillis(), picture.getTakenTimestamp());
    }
}
