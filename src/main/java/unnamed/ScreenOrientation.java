/*
 * Pairs three orientation choices with ActivityInfo.SCREEN_ORIENTATION_* values that
 * getOrientation returns; NONE maps to the unspecified value, leaving the choice to the system.
 */
package unnamed;

import android.content.pm.ActivityInfo;

public enum ScreenOrientation {

    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    /**
     * An ActivityInfo.SCREEN_ORIENTATION_* constant.
     */
    private final int orientation;

    ScreenOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
