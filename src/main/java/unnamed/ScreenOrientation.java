package unnamed;

import android.content.pm.ActivityInfo;

public enum ScreenOrientation {

    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    /**
     * Holds an ActivityInfo.SCREEN_ORIENTATION_* constant, not degrees, despite the name.
     */
    private final int angle;

    ScreenOrientation(int angle) {
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }
}
