/*
 * Shows a no-internet dialog that the user cannot cancel and that closes by itself. A countdown
 * timer checks the connection about once a second and dismisses the dialog as soon as a network is
 * connected, or when twenty seconds have passed. The timer is created in onCreateView and
 * cancelled in onDestroyView. The checks use the application context captured when the view is
 * built.
 */
package com.jalvatro.widgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatro.R;

public class NoConnectionDialog extends DialogFragment {
    /**
     * Set in onCreateView and used by check and onDestroyView, so it holds a timer only while the
     * view exists.
     */
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar_OverlayActionModes);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_internet_dialog, container);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        final Context context = getActivity().getApplicationContext();

        // Runs for 20000 ms with a tick every 1000 ms: each tick checks the connection, and
        // onFinish dismisses the dialog when the twenty seconds run out.
        timer = new CountDownTimer(20000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                NoConnectionDialog.this.check(context);
            }

            @Override
            public void onFinish() {
                try {
                    // May run after the activity saved its state. Catches the
                    // IllegalStateException that dismissing can throw when the fragment state no
                    // longer allows it.
                    NoConnectionDialog.this.dismissAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The timer would otherwise go on polling and dismissing a dialog that is gone.
        timer.cancel();
        super.onDestroyView();
    }

    private boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as disconnected, and so does a network that exists but is
        // not connected yet.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    private void check(Context context) {
        // context is the application context captured in onCreateView, so the null test guards
        // only against that lookup having failed.
        if (context != null && isConnected(context)) {
            // Calling onFinish directly does not cancel the timer, so it is cancelled first.
            timer.cancel();
            timer.onFinish();
        }
    }

    public static String getTagValue() {
        return "NO_CONNECTION_DIALOG";
    }
}
