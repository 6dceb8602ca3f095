/*
 * Exercises the crop screen and the background services that render edited pictures. openCrop
 * saves a 400 by 300 picture with a red and a blue square and adds it to the project through
 * ProjectHandler.addPictureFile. It then builds CropActivity from the intent that call starts, and
 * keeps the controller for tearDown and the image-data path for later checks. The tests accept or
 * cancel by clicks, and runService then replays the queued service and idles its worker thread and
 * the main thread. Results are read back from the saved image data and from the edited bitmap,
 * whose pixels assertColor samples at fractions of its size.
 */
package dk.evvabex.facelapse.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import dk.evvabex.facelapse.Handler.IABManager;
import dk.evvabex.facelapse.Handler.ProjectHandler;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.TestData;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.services.EditImage;
import dk.evvabex.facelapse.services.EditProject;
import dk.evvabex.facelapse.stubs.BillingService;
import dk.evvabex.facelapse.utils.BitmapUtil;
import dk.evvabex.facelapse.utils.JSONUtil;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives real drawing, JPEG encoding and decoding, which the pixel checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
    // Marks in the 400 x 300 raw picture: red where the left point goes, blue for the right one.
    private static final Point LEFT = new Point(120, 200), RIGHT = new Point(280, 100);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openCrop and paused in tearDown; it stays null in a test that never opens the screen,
     * such as the template test.
     */
    private ActivityController<CropActivity> controller;
    /**
     * Path taken from the IMAGE_DATA_FILE extra of the crop intent, so tests can reload the
     * picture's saved state.
     */
    private File imageDataFile;

    @After
    public void tearDown() {
        // The billing stub's ownership is set through a static call, so it is reset here or the
        // premium state would carry into the next test.
        BillingService.setOwned(IABManager.SKU_PREMIUM, false);
        // Stops the crop screen's drawing threads.
        if (controller != null) controller.pause();
    }

    @Test
    public void turnedAndAcceptedPictureIsAlignedOnTheReferencePoints() throws Exception {
        Project project = TestData.project(app, "Me");
        CropActivity crop = openCrop(project);
        crop.findViewById(R.id.imageButtonRotateRight).performClick();
        // A turn keeps the points where they are on screen, so they go on the marks after it, as
        // raw fractions, as the face scan passes them.
        crop.setPointsCall(fraction(LEFT), fraction(RIGHT));
        // A one-element array lets the anonymous receiver record the broadcast.
        final boolean[] refreshed = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed[0] = true;
            }
        }, new IntentFilter(EditImage.REFRESH_DATA_INTENT));

        crop.findViewById(R.id.buttonPositive).performClick();
        // Not premium: the toast follows the ad's show(), which throws for an ad never loaded.
        assertEquals("Upgrade to remove ads", ShadowToast.getTextOfLatestToast());
        assertTrue(crop.isFinishing());
        // The accept click queued EditImage; running it writes the edited picture and sends the
        // refresh broadcast.
        runService(EditImage.class);

        ImageData saved = new ImageData(JSONUtil.loadFromFile(imageDataFile));
        assertTrue(saved.getIsEdited());
        assertTrue(saved.getEditedTimestamp() > 0);
        // One right turn is stored as 90 degrees.
        assertEquals(90, saved.getRotation());
        assertTrue(refreshed[0]);
        Bitmap edited = BitmapFactory.decodeFile(saved.getEdited(app).getPath());
        assertEquals(1080, edited.getWidth());
        assertEquals(1080, edited.getHeight());
        // On the 1080 square output both points land on the middle row: red at x = round(0.38 ×
        // 1080) = 410 and blue at round(0.62 × 1080) = 670, both at y 540.
        assertColor(Color.RED, edited, 0.38f, 0.5f);
        assertColor(Color.BLUE, edited, 0.62f, 0.5f);
    }

    @Test
    public void premiumOwnerSeesNoAd() throws Exception {
        BillingService.setOwned(IABManager.SKU_PREMIUM, true);
        CropActivity crop = openCrop(TestData.project(app, "Me"));
        crop.findViewById(R.id.buttonPositive).performClick();
        // A premium owner gets no toast, and the accept click starts EditImage.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(EditImage.class.getName(), nextAppService().getComponent().getClassName());
    }

    @Test
    public void cancelLeavesPictureUnedited() throws Exception {
        CropActivity crop = openCrop(TestData.project(app, "Me"));
        crop.findViewById(R.id.buttonNegative).performClick();
        assertTrue(crop.isFinishing());
        // Cancelling queues no service, so the picture keeps its unedited data and gets no edited
        // file.
        assertNull(nextAppService());
        ImageData saved = new ImageData(JSONUtil.loadFromFile(imageDataFile));
        assertFalse(saved.getIsEdited());
        assertFalse(saved.getEdited(app).exists());
    }

    @Test
    public void pointDraggedPastTheEdgeStaysAndFollowsTheWayBack() throws Exception {
        CropActivity crop = openCrop(TestData.project(app, "Me"));
        // The zoom view is the container's first child and receives the drags.
        View zoom = ((ViewGroup) crop.findViewById(R.id.left_zoomview_container)).getChildAt(0);
        float x = crop.lp.x;
        int screenShort = Math.min(crop.getResources().getDisplayMetrics().widthPixels,
                crop.getResources().getDisplayMetrics().heightPixels);
        // The zoom view moves the point against the finger at a quarter of the rate: this drag
        // would put it a whole image width further right, past the edge.
        drag(zoom, -4f * screenShort);
        // The move would take the point off the image, so the point keeps its place.
        assertEquals(x, crop.lp.x, 1e-4);
        // The overshoot is not kept, so the drag back moves the point at once: a drag of 0.8 × the
        // short side, at a quarter of the rate and against the finger, moves it 0.2 to the left.
        drag(zoom, 4f * screenShort * 0.2f);
        assertEquals(x - 0.2f, crop.lp.x, 1e-4);
    }

    @Test
    public void failedOrPathlessEditReportsNoRefresh() throws Exception {
        CropActivity crop = openCrop(TestData.project(app, "Me"));
        final int[] refreshed = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed[0]++;
            }
        }, new IntentFilter(EditImage.REFRESH_DATA_INTENT));
        // A folder where the edited picture goes makes writing it fail.
        File edited = StorageProvider.getEditedPicture(app, new ImageData(JSONUtil.loadFromFile(imageDataFile)));
        // mkdirs has to create the folder, or the failing write would not be set up.
        assertTrue(edited.mkdirs());
        crop.findViewById(R.id.buttonPositive).performClick();
        runService(EditImage.class);
        // The write fails and no refresh broadcast is sent.
        assertEquals(0, refreshed[0]);

        // A start with no extras gives the service no image-data path, and that case must send no
        // refresh either.
        app.startService(new Intent(app, EditImage.class));
        runService(EditImage.class);
        assertEquals(0, refreshed[0]);
    }

    @Test
    public void templateChangeRendersPictureOnNewReferencePoints() throws Exception {
        Project project = TestData.project(app, "Me");
        ImageData picture = TestData.picture(app, project, Color.WHITE, 1000);
        // Replaces the stored raw picture with the marked one, and the points set next give the
        // positions of the marks.
        BitmapUtil.saveBitmap(marks(), picture.getRaw(app));
        picture.setPointL(fraction(LEFT));
        picture.setPointR(fraction(RIGHT));
        picture.setRotation(90);
        StorageProvider.saveImageData(app, picture);
        // New reference points and a 600 by 800 final size, which the re-render has to follow
        // instead of the 1080 square seen in the first test.
        project.setRefPointL(new PointF(0.3f, 0.4f));
        project.setRefPointR(new PointF(0.7f, 0.6f));
        project.setFinalSize(new Point(600, 800));
        StorageProvider.saveProject(app, project);

        // editAll queues EditProject, which runService checks and runs.
        ProjectHandler.editAll(app, project);
        runService(EditProject.class);

        Bitmap edited = BitmapFactory.decodeFile(picture.getEdited(app).getPath());
        assertEquals(600, edited.getWidth());
        assertEquals(800, edited.getHeight());
        // Red at (0.3, 0.4) is pixel (180, 320) of the 600 by 800 result, and blue at (0.7, 0.6)
        // is pixel (420, 480).
        assertColor(Color.RED, edited, 0.3f, 0.4f);
        assertColor(Color.BLUE, edited, 0.7f, 0.6f);
    }

    /**
     * Adds the marked picture to the project from an activity, as the camera and the overview do,
     * and opens the crop screen that this starts.
     */
    private CropActivity openCrop(Project project) throws IOException {
        File photo = TestData.file(app, "photo.jpg");
        BitmapUtil.saveBitmap(marks(), photo);
        // A plain activity serves as the caller only so that its started intent can be captured.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ProjectHandler.addPictureFile(caller, photo, project);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // The crop intent names the image-data file, which is kept for later reloads.
        imageDataFile = new File(intent.getStringExtra(CropActivity.IMAGE_DATA_FILE));
        // Write permission is granted before the crop screen is set up.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(CropActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * Runs the last started service as the system does: created, started, and its worker thread
     * and then the main thread left to finish.
     */
    private void runService(Class<? extends Service> type) {
        Intent intent = nextAppService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Each live IntentService worker looper is idled so the queued work completes; the main
        // looper is idled after it to deliver what the work posted, such as local broadcasts.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if (thread.isAlive() && thread.getName().startsWith("IntentService[")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next started service of the app, skipping the billing service that the ad library
     * binds by action.
     */
    private Intent nextAppService() {
        Intent intent;
        // Intents without a component, started by action only, are discarded; the loop ends at the
        // first explicit intent, or returns null when none is left.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private static void drag(View view, float dx) {
        // One ACTION_MOVE event starting at (100, 100); the batched sample at time 10 becomes its
        // current position, dx to the right, and the start is kept as history.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 100, 0);
        event.addBatch(10, 100 + dx, 100, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Bitmap marks() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // Each mark is a 20 by 20 square centred on its point, so red spans x 110 to 130 and y 190
        // to 210.
        canvas.drawRect(LEFT.x - 10, LEFT.y - 10, LEFT.x + 10, LEFT.y + 10, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(RIGHT.x - 10, RIGHT.y - 10, RIGHT.x + 10, RIGHT.y + 10, paint);
        return bitmap;
    }

    private static PointF fraction(Point p) {
        // Divides by the 400 by 300 raw size: LEFT becomes (0.3, 0.667) and RIGHT becomes (0.7,
        // 0.333).
        return new PointF(p.x / 400f, p.y / 300f);
    }

    private static void assertColor(int expected, Bitmap bitmap, float fx, float fy) {
        // The fraction is rounded to a pixel, so 0.5 of a 1080 width reads column 540.
        int actual = bitmap.getPixel(Math.round(fx * bitmap.getWidth()), Math.round(fy * bitmap.getHeight()));
        // Shifts 0, 8 and 16 compare blue, green and red, and alpha is not checked. Each channel
        // may differ by up to 60, which leaves room for JPEG and resampling error.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 60);
        }
    }
}
