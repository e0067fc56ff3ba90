/*
 * Gives activities a toolbar that is looked up lazily and installed as the support action bar,
 * plus a static Up-navigation helper that falls back to a supplied parent activity or to Back.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import yo.app.R;

public class ToolbarActivity extends AppCompatActivity {
    private Toolbar toolbar;

    protected Toolbar getToolbar() {
        // The lookup and setSupportActionBar run once. If the layout has no such view, null is
        // returned and the lookup repeats on the next call.
        if (this.toolbar == null) {
            this.toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (this.toolbar != null) {
                setSupportActionBar(this.toolbar);
            }
        }
        return this.toolbar;
    }

    public static void navigateUp(Activity activity, Class<? extends Activity> defaultParent) {
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        // The manifest's declared parent wins, and defaultParent is tried only when none is
        // declared. A failed lookup is printed and leaves the intent null.
        if (upIntent == null && defaultParent != null) {
            try {
                upIntent = NavUtils.getParentActivityIntent(activity, defaultParent);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // With no parent at all, Up acts as Back. When the parent must be recreated in a new task,
        // a synthetic back stack is started; otherwise the existing parent is brought forward.
        if (upIntent == null) {
            activity.onBackPressed();
        } else if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
            TaskStackBuilder.create(activity).addNextIntentWithParentStack(upIntent).startActivities();
        } else {
            NavUtils.navigateUpTo(activity, upIntent);
        }
    }
}
