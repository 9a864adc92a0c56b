/*
 * Small UI helpers: a short toast built from a string resource, and a conversion from dp to whole
 * pixels by the screen's density.
 */
package com.rf.otg.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.Toast;

public class Utils {

    public static void showErrorToast(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The number of pixels that dp density-independent pixels take on this screen.
     */
    public static int dpToPixels(Resources resources, int dp) {
        // Rounds to the nearest pixel, so 3 dp at a density of 1.5 gives 4.5, which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}
