/*
 * A reconnect dialog fragment that cannot be cancelled inflates its layout and waits for
 * checkResponseCode calls. When the response code moves from a recorded 0 to -1, it posts a sticky
 * LoadMainPage event on the default EventBus and dismisses itself. Dismissal allows state loss.
 */
package com.jalvatro.widgets;

import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatro.R;
import com.jalvatro.SessionDurationManager;
import com.jalvatro.net.models.LoadMainPage;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class ReconnectDialog extends DialogFragment {
    private static final Logger logger = Logger.getLogger(ReconnectDialog.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);

        } else {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar_OverlayActionModes);
        }

    }

    public ReconnectDialog() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.reconnect_dialog, container);
    }

    /**
     * The only combination that acts is a previous code of 0 from SessionDurationManager with a
     * new code of -1; every other pair does nothing. The inequality checks are implied by that
     * pair.
     */
    public void checkResponseCode(int responseCode) {
        int oldResponseCode = SessionDurationManager.getInstance().getLastResponseCode();
        if ((responseCode != 2147483646)
                &&(oldResponseCode == 0)) {
            if (responseCode != oldResponseCode) {
                if (responseCode == -1) {
                    logger.debug("responseCode: " + responseCode + ", so we need to loadMainPage");
                    // A sticky post is kept by EventBus, so subscribers that register later still
                    // receive the event.
                    EventBus.getDefault().postSticky(new LoadMainPage());
                    dismiss();
                }
            }
        }
    }

    @Override
    public void dismiss(){
        // dismissAllowingStateLoss avoids the IllegalStateException a normal dismiss throws after
        // the host has saved its state.
        super.dismissAllowingStateLoss();
    }
    public static String getTagValue(){
        return "RECONNECT DIALOG";
    }
}
