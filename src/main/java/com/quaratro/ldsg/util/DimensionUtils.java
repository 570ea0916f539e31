/*
 * Converts density-independent pixels to pixels using the screen's density factor.
 */
package com.quaratro.ldsg.util;

import android.content.Context;

public class DimensionUtils {

    /**
     * Rounds to the nearest pixel for positive values.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: at density 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }
}
