/*
 * Shows a reconnecting dialog that can't be cancelled; handleResponseCode closes it and asks for
 * the main page once the response code moves from 0 to -1.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatro.SessionDurationManager;
import com.jalvatro.net.models.LoadMainPage;
import com.resortscasino.pro.R;

import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;

public class ReconnectDialog extends BaseDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.reconnect_dialog, container);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    @Override
    public void dismiss() {
        super.dismissAllowingStateLoss();
    }

    public void handleResponseCode(int currentResponseCode) {
        int previousResponseCode = SessionDurationManager.getInstance().getLastResponseCode();

        // Passes only when the stored previous code is 0 and the new one is -1: 0 then -1 loads
        // the main page, while 0 then 0 or 5 then -1 do nothing. The event is posted sticky so a
        // subscriber that registers later still receives it.
        if (currentResponseCode != 2147483646
                && previousResponseCode == 0
                && currentResponseCode != previousResponseCode
                && currentResponseCode == -1) {

            Timber.d("responseCode: " + currentResponseCode + ", so we need to loadMainPage");

            EventBus.getDefault().postSticky(new LoadMainPage());
            dismiss();
        }
    }

    public static String getDialogTag() {
        return "RECONNECT DIALOG";
    }
}
