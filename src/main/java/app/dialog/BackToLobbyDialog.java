/*
 * Shows a dialog that Back and outside touches can't close, with one button that posts a
 * LoadMainPage event on the default EventBus and then closes the dialog so subscribers can load
 * the main page.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvatro.net.models.LoadMainPage;
import com.resortscasino.pro.R;

import org.greenrobot.eventbus.EventBus;

public class BackToLobbyDialog extends BaseDialog implements View.OnClickListener {

    public static BackToLobbyDialog newInstance() {
        return new BackToLobbyDialog();
    }

    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(new LoadMainPage());
        getDialog().dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.back_to_lobby_dialog, container);
        final Button backToLobby = rootView.findViewById(R.id.dialog_button_back_to_lobby);
        backToLobby.setOnClickListener(this);

        // The Dialog flags and the isCancelable override together keep Back and outside touches
        // from closing it, so the button is the only way out.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }
}
