package dk.evvabex.facelapse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.BitmapUtil;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * Stored projects and pictures for tests, written as the app writes them.
 */
public class TestData {

    /**
     * A saved project, which also becomes the current one.
     */
    public static Project project(Context c, String name) {
        Project project = new Project(c);
        project.setName(name);
        StorageProvider.saveProject(c, project);
        return project;
    }

    /**
     * An edited picture of one solid colour, raw and edited, taken at takenTime.
     */
    public static ImageData picture(Context c, Project project, int color, long takenTime) throws IOException {
        ImageData imageData = new ImageData(c, project);
        // Pictures made in the same millisecond would share a folder.
        imageData.setTimestamp(imageData.getTimestamp() + project.getImageDatas(c).size() + 1);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        BitmapUtil.saveBitmap(bitmap, StorageProvider.getRawPicture(c, project.getId(), imageData.getTimestamp()));
        BitmapUtil.saveBitmap(bitmap, StorageProvider.getEditedPicture(c, imageData));
        imageData.setRaw(StorageProvider.getRawPicture(c, project.getId(), imageData.getTimestamp()));
        imageData.setEdited(StorageProvider.getEditedPicture(c, imageData));
        imageData.setTakenTimestamp(takenTime);
        imageData.setEditedTimestamp(takenTime);
        StorageProvider.saveImageData(c, imageData);
        return imageData;
    }

    public static int[] colors() {
        return new int[]{Color.RED, Color.GREEN, Color.BLUE};
    }

    public static File file(Context c, String name) {
        return new File(c.getFilesDir(), name);
    }

    /**
     * Lets the main looper run until done holds or millis have passed, for work that a background
     * thread hands back to it (AsyncTask).
     */
    public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
