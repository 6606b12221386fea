/*
 * Shows a message taken from its arguments, with one button whose only action is to close the
 * dialog. An empty or missing message makes the dialog close itself as soon as its view is
 * created.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.BaseDialog;

import com.jalvatro.R;

import timber.log.Timber;

public class TaxIpActionFragment extends BaseDialog implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "TaxIpActionFragment";

    public static final String TAX_IP_ACTION_FRAGMENT_MESSAGE =
            "com.resortscasino.pro.TAX_IP_ACTION_FRAGMENT_MESSAGE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tax_ip_action_fragment, container);

        // Callers must set arguments before the dialog is shown, because the bundle is used here
        // without a null check.
        Bundle bundle = getArguments();

        String message = bundle.getString(TAX_IP_ACTION_FRAGMENT_MESSAGE);

        if (TextUtils.isEmpty(message)) {
            Timber.d("Error while getting tax ip action data from bundle! \n"
                    + "message: " + message + "\n");
            dismiss();
            return view;
        }

        Button button = (Button) view.findViewById(R.id.tax_ip_action_button);
        button.setOnClickListener(this);
        TextView messageTextView = (TextView) view.findViewById(R.id.tax_ip_action_message);
        messageTextView.setText(message);

        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * The new fragment has no arguments; the caller must supply TAX_IP_ACTION_FRAGMENT_MESSAGE in
     * a bundle.
     */
    public static TaxIpActionFragment newInstance() {
        return new TaxIpActionFragment();
    }
}
