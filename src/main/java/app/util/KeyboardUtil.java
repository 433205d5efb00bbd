/*
 * Hides the soft keyboard through InputMethodManager and a view's window token, either for the
 * view that has focus in an activity or for a given view.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {

    /**
     * Hide keyboard for the currently focused view, if any
     */
    public static void hideKeyboard(Activity activity) {
        // Does nothing for a null activity or when no view has focus.
        if (activity != null && activity.getCurrentFocus() != null) {
            hideKeyboardForView(activity, activity.getCurrentFocus());
        }
    }

    /**
     * Hide keyboard for the given view
     */
    public static void hideKeyboardForView(Context context, View view) {
        if (context != null && view != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (view instanceof EditText) {
                    // Only EditText views lose focus; other views keep theirs.
                    view.clearFocus();
                }
            } catch (NullPointerException e) {
                // A NullPointerException is printed and swallowed, so the caller never sees it.
                e.printStackTrace();
            }
        }
    }

}
