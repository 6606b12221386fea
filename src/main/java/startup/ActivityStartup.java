package startup;

import android.app.Activity;
import android.view.WindowManager;

import com.resortscasino.pro.R;

/** Window set-up an activity needs before its super.onCreate. */
public class ActivityStartup {

    /** Keeps the screen on when the build asks for it (bool FLAG_KEEP_SCREEN_ON). */
    public static void init(Activity activity) {
        if (activity.getResources().getBoolean(R.bool.FLAG_KEEP_SCREEN_ON)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
