// Stand-in for the ad SDK's Dips helper: pixels to density-independent pixels from the display
// density.
package com.mopub.common.util;

import android.content.Context;

public class Dips {
    public static int pixelsToIntDips(float pixels, Context context) {
        return Math.round(pixels / context.getResources().getDisplayMetrics().density);
    }
}
