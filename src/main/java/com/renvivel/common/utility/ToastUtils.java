package com.renvivel.common.utility;

import android.view.Gravity;
import android.widget.Toast;

import com.renvivel.common.PfCommons;

public final class ToastUtils {
    private ToastUtils() {
    }

    /**
     * Shows a short toast in the middle of the screen; callable from any thread.
     */
    public static void showCenterToast(String text) {
        PfCommons.post(() -> {
            final Toast toast = Toast.makeText(PfCommons.getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }
}
