// Stand-in for the ad library, which is not rebuilt: it shows no ad and calls no server; each
// wrapped action runs on the UI thread.
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    private final Activity activity;

    public AdLoader(Activity activity, LinearLayout adLayout, String host, String path) {
        this.activity = activity;
    }

    public void runWithAd(Runnable action) {
        activity.runOnUiThread(action);
    }

    public void post(Runnable action) {
        activity.runOnUiThread(action);
    }

    public void resume() {
        // No ad to refresh.
    }
}
