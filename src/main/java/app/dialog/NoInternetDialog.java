/*
 * Shows a no-connection dialog that can't be cancelled and polls connectivity about once a second
 * for up to 20 seconds, closing itself as soon as a network is connected or when the time runs
 * out.
 */
package app.dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.resortscasino.pro.R;

public class NoInternetDialog extends BaseDialog {

    /**
     * Kept in a field so checkConnection can call its onFinish early.
     */
    private CountDownTimer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.no_internet_dialog, container);

        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        // The application context is captured once and used by every tick for the connectivity
        // lookup.
        final Context context = getActivity().getApplicationContext();

        // Twenty seconds to check network
        timer = new CountDownTimer(20000, 1000) {

            @Override
            public void onFinish() {
                try {
                    // Runs both early on connect and again when the 20 s end, and may run after
                    // the activity saved its state. An IllegalStateException from it is only printed.
                    dismissAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                checkConnection(context);
            }
        }.start();

        return rootView;
    }

    private void checkConnection(final Context context) {
        if (context == null) {
            return;
        }

        if (isConnected(context)) {
            // Calls onFinish directly without cancelling the timer, so later ticks keep checking
            // and calling it again until the 20 seconds end.
            timer.onFinish();
        }
    }

    /**
     * True only when there is an active network and it reports connected; no active network counts
     * as offline.
     */
    private boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static String getDialogTag() {
        return "NO_CONNECTION_DIALOG";
    }
}
