/*
 * Builds an intent for the activity named by the "activity" property, adds the extras from the
 * "extras" property, and starts it through Robolectric's full setup. It then draws the decor view
 * into a bitmap, saved as a PNG at the "screenshot" property path (target/screen.png by default).
 * Finally it prints the visible texts and the class of any activity the started one launched.
 */
package dk.evvabex.facelapse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, the way the launcher does, saves a picture of the screen and
 * prints the texts shown. Not part of the test run; see the README:
 * mvn -B test -Dtest=StartApp [-Dactivity=CameraActivity] [-Dextras=KEY=1,OTHER=5L,NAME=text]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName("dk.evvabex.facelapse.activities." + name));
        // Extras are comma-separated KEY=VALUE entries. Entries without "=" are skipped, so the
        // default "" adds none.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (!extra.contains("=")) continue;
            String key = extra.substring(0, extra.indexOf('='));
            // The split is at the first "=", so NAME=a=b gives the value "a=b".
            String value = extra.substring(extra.indexOf('=') + 1);
            // The type is chosen by form: "5L" becomes long 5, "-3" becomes int -3, and anything
            // else, such as "1.5", stays a String.
            if (value.matches("-?\\d+L")) intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        // Runs work the activity posted while starting, so it shows in the picture and texts.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        OutputStream out = new FileOutputStream(png);
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Screen of " + name + ": " + png.getAbsolutePath());
        printTexts(root);
        // Robolectric records started intents instead of running them; null means the activity
        // started none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("Started next: " + next.getComponent().getClassName());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews, so their non-empty texts are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
