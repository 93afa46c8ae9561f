package unnamed;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The app's activities: the given Toolbar stands as the action bar.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Menu items and title of the activity then go to this Toolbar.
     */
    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
