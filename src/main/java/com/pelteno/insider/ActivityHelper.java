package com.pelteno.insider;

import android.app.Activity;
import android.view.View;

/**
 * Activity chores around in-app display.
 */
class ActivityHelper {

    /**
     * Clears the focus, so no view of an in-app that is about to go keeps the keyboard or the
     * focus.
     */
    static void prepareForInappRemoval(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
    }
}
