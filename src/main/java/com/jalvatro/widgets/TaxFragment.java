/*
 * Shows a dialog with a message and one button, in a mode its arguments choose. When "from" is
 * "TaxRequestData", the message, button text and URL must all be present. A click then posts the
 * URL as a sticky LoadUrlEvent, stops the tax scheduler service and closes the dialog. In any
 * other mode the button reads "Ok", and a click sends a tax event with the stored session key
 * through the API client. The dialog then closes when the reply or failure arrives, and onDestroy
 * cancels a call still pending.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.bridge.ApiClient;
import app.dialog.BaseDialog;

import com.jalvatro.R;
import com.jalvatro.net.models.LoadUrlEvent;
import com.jalvatro.net.models.tax.TaxEventSendRequestData;
import com.jalvatro.net.models.tax.TaxEventSendResponse;
import com.jalvatro.services.TaxEventsSchedulerService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class TaxFragment extends BaseDialog implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "TaxFragment";

    public static final String TAX_FRAGMENT_MESSAGE =
            "com.resortscasino.pro.TAX_FRAGMENT_MESSAGE";
    public static final String TAX_FRAGMENT_BUTTON_TEXT =
            "com.resortscasino.pro.TAX_FRAGMENT_BUTTON_TEXT";
    public static final String TAX_FRAGMENT_URL = "com.resortscasino.pro.TAX_FRAGMENT_URL";

    /**
     * Read from the "mSessionKey" argument and sent only in the mode that is not "TaxRequestData".
     */
    private String mSessionKey;
    /**
     * Kept in a field so onDestroy can cancel a request that has not answered yet.
     */
    private Call<TaxEventSendResponse> mTaxEventSendCall;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tax_fragment, container);

        Bundle bundle = getArguments();
        // Without arguments the dialog closes at once, but onCreateView must still return the
        // inflated view.
        if (bundle == null) {
            Timber.d("Error bundle null!");
            dismiss();
            return view;
        }

        String message = bundle.getString(TAX_FRAGMENT_MESSAGE);
        String buttonText = bundle.getString(TAX_FRAGMENT_BUTTON_TEXT);
        String url = bundle.getString(TAX_FRAGMENT_URL);
        String from = bundle.getString("from");
        mSessionKey = bundle.getString("mSessionKey");

        // Calling equalsIgnoreCase on the literal copes with a missing "from": null falls to the
        // else branch.
        if ("TaxRequestData".equalsIgnoreCase(from)) {

            if (TextUtils.isEmpty(message) || TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(url)) {
                Timber.d("Error while getting tax data from bundle! \n"
                        + "message: " + message + ",\n"
                        + "buttonText: " + buttonText + ",\n"
                        + "url: " + url + ".");
                dismiss();
                return view;
            }
        } else {
            // In this mode only the button text is fixed; the message may be null, and setText
            // then shows nothing.
            buttonText = "Ok";
        }

        Button button = (Button) view.findViewById(R.id.tax_event_button);
        button.setOnClickListener(this);
        button.setText(buttonText);
        TextView messageTextView = (TextView) view.findViewById(R.id.tax_event_message);
        messageTextView.setText(message);

        return view;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Same mode test as in onCreateView; the null check comes first so equalsIgnoreCase is
            // never called on null.
            if (bundle.getString("from") != null && bundle.getString("from").equalsIgnoreCase("TaxRequestData")) {
                String url = bundle.getString(TAX_FRAGMENT_URL);
                // Posted sticky so that a subscriber which registers later still receives the last
                // URL.
                EventBus.getDefault().postSticky(new LoadUrlEvent(url));
                TaxEventsSchedulerService.stopTaxService(getActivity());
                dismiss();
            } else {
                TaxEventSendRequestData taxEventSendRequestData = new TaxEventSendRequestData(mSessionKey);
                // The session key may be null if the arguments did not carry it.
                mTaxEventSendCall = ApiClient.getInstance().getApi(getActivity()).sendTaxEvent(taxEventSendRequestData);

                mTaxEventSendCall.enqueue(new Callback<TaxEventSendResponse>() {
                    @Override
                    public void onResponse(Call<TaxEventSendResponse> call, Response<TaxEventSendResponse> response) {
                        // The dialog closes whatever the response status is.
                        if(response.isSuccessful()) {
                            dismiss();
                        } else {
                            dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<TaxEventSendResponse> call, Throwable t) {
                        // A call cancelled in onDestroy has no dialog left to close.
                        if (!call.isCanceled()) {
                            dismiss();
                        }
                    }
                });

            }
        } else {
            // With no arguments a click only logs and the dialog stays open.
            Timber.d("Error while getting url from bundle!");
        }
    }

    /**
     * The returned fragment has no arguments; callers set the bundle before showing it, or
     * onCreateView closes it right away.
     */
    public static TaxFragment newInstance() {
        return new TaxFragment();
    }

    @Override
    public void onDestroy() {
        // A reply that comes after the dialog is gone must not dismiss it.
        if (mTaxEventSendCall != null) {
            mTaxEventSendCall.cancel();
        }
        super.onDestroy();
    }

}
