package com.renvivel.perfectlib.makeupcam.camera;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the root view of a view's activity.
 */
public final class RootViewFinder {
    private RootViewFinder() {
    }

    /**
     * @throws IllegalStateException when the view is not in an activity.
     */
    public static ViewGroup find(View view) {
        for (Context context = view.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
            }
        }
        throw new IllegalStateException("The view is not in an activity.");
    }
}
