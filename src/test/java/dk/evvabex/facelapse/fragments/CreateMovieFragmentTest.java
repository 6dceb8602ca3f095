/*
 * Covers making a GIF from the create-movie screen and from the encoder alone. The first test
 * fills a project with three one-colour pictures, sets the speed, a 480 resolution and the name
 * Test, clicks create and waits for the file. It then decodes the file with the JDK's ImageIO to
 * check frames, colours, delay and the looping block, and finds it listed in the movies grid. The
 * second test shows that the create button asks for write permission when only read permission is
 * granted. The third feeds AnimatedGifEncoder noise in 256 colours and checks that every pixel
 * decodes exactly.
 */
package dk.evvabex.facelapse.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import dk.evvabex.facelapse.GifEncoder.AnimatedGifEncoder;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.TestData;
import dk.evvabex.facelapse.activities.MainActivity;
import dk.evvabex.facelapse.adapters.VideoGridAdapter;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Make a GIF movie of a project and list it among the movies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateMovieFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void movieOfThreePicturesIsWrittenAndListed() throws Exception {
        Project project = TestData.project(app, "Me");
        int[] colors = TestData.colors();
        // The third argument grows with i, and frame i is later expected to carry colors[i].
        for (int i = 0; i < colors.length; i++) TestData.picture(app, project, colors[i], 1000 * (i + 1));
        // Both storage permissions are granted, so the create button goes ahead instead of
        // requesting them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_create_movie);
        shadowOf(Looper.getMainLooper()).idle();

        ((SeekBar) activity.findViewById(R.id.seekBarPlaySpeed)).setProgress(9);
        // Looks up the index of 480 in the resolutions array instead of assuming its position.
        int[] sizes = app.getResources().getIntArray(R.array.resolutions_values);
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] == 480) ((Spinner) activity.findViewById(R.id.spinnerResolution)).setSelection(i);
        }
        ((EditText) activity.findViewById(R.id.editTextFileOutputName)).setText("Test");
        activity.findViewById(R.id.fab_create_movie).performClick();
        File gif = new File(StorageProvider.getMovieFilesDir(app), "Test.gif");
        // Polls through TestData.idleUntil, with 60000 as its limit, until the GIF exists.
        TestData.idleUntil(gif::exists, 60000);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        // getNumImages(true) scans the whole stream, so every frame is counted.
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            BufferedImage frame = reader.read(i);
            assertEquals(480, frame.getWidth());
            assertEquals(480, frame.getHeight());
            // Reads the centre pixel of each 480 frame; a tolerance under 8 per channel allows for
            // palette rounding.
            int rgb = frame.getRGB(240, 240);
            assertTrue(Math.abs(Color.red(rgb) - Color.red(colors[i])) < 8
                    && Math.abs(Color.green(rgb) - Color.green(colors[i])) < 8
                    && Math.abs(Color.blue(rgb) - Color.blue(colors[i])) < 8);
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            // GIF delay is in hundredths of a second, so 10 is a tenth of a second per frame for
            // seek bar progress 9.
            assertEquals("10", ((IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
        }
        // The NETSCAPE 2.0 application extension, read from the first frame's metadata, is the
        // block GIF readers use to loop the animation.
        IIOMetadataNode loop = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
                .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("ApplicationExtension").item(0);
        assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
        assertEquals("2.0", loop.getAttribute("authenticationCode"));

        shadowOf(activity).clickMenuItem(R.id.action_movies);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) activity.findViewById(R.id.gridViewMain);
        assertTrue(grid.getAdapter() instanceof VideoGridAdapter);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Test.gif", ((TextView) cell.findViewById(R.id.textViewPrimary)).getText().toString());
        // A file this small is listed with a size of 0MB.
        assertEquals("Size: 0MB", ((TextView) cell.findViewById(R.id.textViewsSecondary)).getText().toString());
    }

    @Test
    public void movieWaitsForWritePermission() {
        TestData.project(app, "Me");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_create_movie);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.fab_create_movie).performClick();
        // Lets the click handler enable clicks again, for the tests that follow.
        shadowOf(Looper.getMainLooper()).idle();
        // No toast is shown, and the write permission is requested instead.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * 256 colours in noise fill the LZW table several times over (clear codes, 12 bit codes); the
     * frame must still decode to the exact colours.
     */
    @Test
    public void manyColoursDecodeExactly() throws Exception {
        int size = 128;
        int[] pixels = new int[size * size];
        Random random = new Random(1);
        // Seed 1 makes the noise the same on every run.
        for (int i = 0; i < pixels.length; i++) {
            int c = random.nextInt(256);
            // The low four bits of c set red and the high four set green, each in steps of 16,
            // with blue fixed, which gives exactly 256 colours; for example c = 0x3A gives red 160
            // and green 48.
            pixels[i] = Color.rgb((c & 15) * 16, (c >> 4) * 16, 128);
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        // The size is set before start, and finish completes the GIF before its bytes are read.
        encoder.setSize(size, size);
        encoder.start(out);
        encoder.addFrame(bitmap);
        encoder.finish();

        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i sits at column i % size, row i / size, matching the row stride given to
            // setPixels; the equality also covers the opaque alpha that Color.rgb sets.
            assertEquals("pixel " + i, pixels[i], frame.getRGB(i % size, i / size));
        }
    }
}
