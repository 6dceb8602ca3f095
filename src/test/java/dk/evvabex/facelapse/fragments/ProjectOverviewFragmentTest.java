/*
 * Exercises the project overview grid and the date editor it opens, against a project seeded in
 * setUp with three pictures one day apart. popup() taps a cell and picks an entry from its popup
 * menu. Each test then checks what that choice leads to: a confirmed delete shrinks the grid, edit
 * starts crop on that picture and the cell picks up a newly saved render, and a date edit reorders
 * the pictures. Two more tests check that reset takes the EXIF date and that a missing image info
 * file ends the editor with a toast. Helpers run the main looper, sample a cell's loaded colour
 * and write EXIF dates into a picture's raw file.
 */
package dk.evvabex.facelapse.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.TestData;
import dk.evvabex.facelapse.activities.CropActivity;
import dk.evvabex.facelapse.activities.EditImageDataActivity;
import dk.evvabex.facelapse.activities.MainActivity;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.utils.BitmapUtil;
import dk.evvabex.facelapse.utils.DateParserHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The overview's pictures, their popup (delete, edit, edit date) and the date editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectOverviewFragmentTest {
    /**
     * One day in milliseconds. 24*60*60 is computed as int (86,400), and the 1000L operand then
     * makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Project project;
    private MainActivity main;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        project = TestData.project(app, "P");
        // Picture i gets colors()[i] and timestamp 1500000000000 + i*DAY, so the three are one day
        // apart; the tests expect position 0 to show the earliest date and position 2 to be blue.
        for (int i = 0; i < 3; i++) TestData.picture(app, project, TestData.colors()[i], 1500000000000L + i * DAY);
        // setupActivity runs create, start and resume, so the grid is attached and filled before
        // it is looked up.
        main = Robolectric.setupActivity(MainActivity.class);
        grid = (GridView) main.findViewById(R.id.gridView);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work, dialogs and fragment
        // transactions are done before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the picture at position and picks the popup entry with this title.
     */
    private void popup(int position, int title) {
        // A cell is built with getView and passed to performItemClick, which fires the grid's item
        // listener as a tap would; the shadow then records the PopupMenu that listener shows.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            // Titles are compared with the resolved string resource. If no entry matches, nothing
            // is clicked and the caller's later assertions fail; if several match, each one is
            // clicked.
            if (popupMenu.getMenu().getItem(i).getTitle().equals(app.getString(title))) {
                shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().getItem(i));
            }
        }
        idle();
    }

    @Test
    public void showsPicturesWithDatesAndDeletesConfirmed() {
        // All three pictures seeded in setUp are listed.
        assertEquals(3, grid.getAdapter().getCount());
        TextView date = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.textViewPrimary);
        // Position 0 shows the earliest timestamp in the device's short date format.
        assertEquals(android.text.format.DateFormat.getDateFormat(app).format(new Date(1500000000000L)), date.getText().toString());

        popup(1, R.string.context_menu_delete);
        // The delete confirmation is a DialogFragment under the tag "ProjectOverviewFragment", and
        // its positive button confirms the delete.
        DialogFragment dialogFragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ProjectOverviewFragment");
        ((AlertDialog) dialogFragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, one picture is gone from the adapter.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void editOpensCropActivityOnThatPictureAndItsCellShowsTheNewRender() throws Exception {
        // Before any edit, the third cell shows its seeded colour.
        assertEquals(Color.BLUE, cellColor(2));
        popup(2, R.string.edit_picture);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), intent.getComponent().getClassName());
        ImageData third = project.getImageDatas(app).get(2);
        // Crop is handed the path of the third picture's image data file.
        assertEquals(third.getImageDataFile(app).toString(), intent.getStringExtra(CropActivity.IMAGE_DATA_FILE));

        Bitmap render = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        render.eraseColor(Color.RED);
        // Saving a red render to the picture's edited file stands for a finished crop; the cell
        // must now show it instead of the blue picture.
        BitmapUtil.saveBitmap(render, third.getEdited(app));
        assertEquals(Color.RED, cellColor(2));
    }

    /**
     * The colour that a laid-out cell's picture shows once loaded, rounded to a primary.
     */
    private int cellColor(int position) throws InterruptedException {
        // A fresh cell is measured and laid out at 300x300 so its ImageView has a non-zero size,
        // which Glide needs before it loads into a view.
        View cell = grid.getAdapter().getView(position, null, grid);
        cell.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        cell.layout(0, 0, 300, 300);
        // Binding again with the laid-out cell as convertView starts the load into that sized
        // ImageView.
        final ImageView image = (ImageView) grid.getAdapter().getView(position, cell, grid).findViewById(R.id.imageViewProject);
        // A picture read from a file fades in over the placeholder; one from memory shows at once.
        TestData.idleUntil(() -> image.getDrawable() instanceof TransitionDrawable || image.getDrawable() instanceof GlideBitmapDrawable, 10000);
        // In a TransitionDrawable, layer 1 is the loaded picture and layer 0 the placeholder being
        // faded out.
        Drawable drawable = image.getDrawable() instanceof TransitionDrawable ? ((TransitionDrawable) image.getDrawable()).getDrawable(1) : image.getDrawable();
        int pixel = ((GlideBitmapDrawable) drawable).getBitmap().getPixel(10, 10);
        // Each channel is snapped to 0 or 255: integer division by 128 gives 0 for 0–127 and 1 for
        // 128–255. So a JPEG-shifted red such as (250, 3, 8) becomes (255, 0, 0), which equals
        // Color.RED.
        return Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255);
    }

    @Test
    public void editDateChangesTakenTimeAndOrder() throws Exception {
        // Index 2 is the latest of the three seeded pictures.
        ImageData last = project.getImageDatas(app).get(2);
        exif(last, "2020:01:02 03:04:05");
        popup(2, R.string.edit_date);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The popup's date entry opens EditImageDataActivity on that picture's image data file.
        assertEquals(last.getImageDataFile(app).toString(), intent.getStringExtra(EditImageDataActivity.KEY_IMAGE_DATA_PATH));
        // Robolectric only records the started intent, so the editor is built and set up from it
        // by hand.
        EditImageDataActivity activity = Robolectric.buildActivity(EditImageDataActivity.class, intent).setup().get();
        // The editor's parent for up navigation must be MainActivity.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(activity));

        activity.findViewById(R.id.textViewDate).performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar taken = Calendar.getInstance();
        taken.setTimeInMillis(last.getTakenTimestamp());
        // Only the year changes, moving back by one. The dialog's month is zero-based like
        // Calendar's, so taken's fields pass straight through.
        dialog.updateDate(taken.get(Calendar.YEAR) - 1, taken.get(Calendar.MONTH), taken.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // fabDone saves the edited date and finishes the editor.
        activity.findViewById(R.id.fabDone).performClick();
        idle();

        // Expected taken time: same day and time of day, one year earlier.
        taken.add(Calendar.YEAR, -1);
        ImageData first = project.getImageDatas(app).get(0);
        // A year back, the latest picture now sorts before the other two and so sits at index 0.
        // Its unchanged getTimestamp identifies it, while getTakenTimestamp carries the edited
        // date.
        assertEquals(last.getTimestamp(), first.getTimestamp());
        assertEquals(taken.getTimeInMillis(), first.getTakenTimestamp());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetTakesExifDateTime() throws Exception {
        ImageData imageData = project.getImageDatas(app).get(0);
        exif(imageData, "2011:02:03 04:05:06");
        // The editor is opened directly on the image data file, without going through the popup.
        Intent intent = new Intent(app, EditImageDataActivity.class)
                .putExtra(EditImageDataActivity.KEY_IMAGE_DATA_PATH, imageData.getImageDataFile(app).toString());
        EditImageDataActivity activity = Robolectric.buildActivity(EditImageDataActivity.class, intent).setup().get();

        activity.findViewById(R.id.buttonReset).performClick();
        idle();
        // The expected texts are the parsed EXIF string formatted with the default date and time
        // instances, which is how the two text views should show it after reset.
        Date exifDate = DateParserHelper.parse("2011:02:03 04:05:06");
        assertEquals(SimpleDateFormat.getDateInstance().format(exifDate),
                ((TextView) activity.findViewById(R.id.textViewDate)).getText().toString());
        assertEquals(SimpleDateFormat.getTimeInstance().format(exifDate),
                ((TextView) activity.findViewById(R.id.textViewTime)).getText().toString());
    }

    /**
     * Writes a DateTime tag into the picture's raw file in place, using EXIF's colon-separated
     * "yyyy:MM:dd HH:mm:ss" layout, as the callers' strings show.
     */
    private void exif(ImageData imageData, String dateTime) throws Exception {
        ExifInterface exif = new ExifInterface(imageData.getRaw(app).getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
        exif.saveAttributes();
    }

    @Test
    public void missingImageInfoFailsToLoad() {
        // TestData.file(app, "none") names a file that no test writes, so the editor has no image
        // info to read.
        Intent intent = new Intent(app, EditImageDataActivity.class)
                .putExtra(EditImageDataActivity.KEY_IMAGE_DATA_PATH, TestData.file(app, "none").toString());
        // Only create() runs, because the activity is expected to show the toast and call finish
        // during onCreate.
        EditImageDataActivity activity = Robolectric.buildActivity(EditImageDataActivity.class, intent).create().get();
        assertEquals("Failed to load", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
