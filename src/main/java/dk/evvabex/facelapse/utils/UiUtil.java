/*
 * Keyboard helpers that hide the soft keyboard when the user touches outside text fields, applied
 * to a whole view tree.
 */
package dk.evvabex.facelapse.utils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UiUtil {

    /**
     * Makes a touch on any view in the tree that is not an EditText hide the soft keyboard.
     */
    public static void setupUI(View view, final Activity activity) {
        if (!(view instanceof EditText)) {
            // setOnTouchListener replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view still handles it as
                    // usual.
                    return false;
                }
            });
        }
        // Children are visited whether or not the group itself got a listener.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUI(group.getChildAt(i), activity);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide from, so nothing is done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
