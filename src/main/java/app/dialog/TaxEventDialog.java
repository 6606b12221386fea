/*
 * Shows a tax message with one button, configured by the fragment arguments. When the arguments
 * come from TaxRequestData, the dialog needs a message, button text and URL, and the button loads
 * that URL and stops the tax scheduler service; otherwise the button reads Ok and sends a tax
 * event for the session key to the API, closing when the call ends. The pending call is kept so
 * onDestroy can cancel it.
 */
package app.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalvatro.net.models.LoadUrlEvent;
import com.jalvatro.net.models.tax.TaxEventSendRequestData;
import com.jalvatro.net.models.tax.TaxEventSendResponse;
import com.jalvatro.services.TaxEventsSchedulerService;
import com.resortscasino.pro.R;

import io.sentry.Sentry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.bridge.ApiClient;
import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;

public class TaxEventDialog extends BaseDialog implements View.OnClickListener {
    public final static String TAG = TaxEventDialog.class.getSimpleName();
    private Handler handler = new Handler();
    /**
     * Filled from the mSessionKey argument in onCreateView and sent with the tax event request.
     */
    private String sessionKey;
    private Call<TaxEventSendResponse> call;

    public static TaxEventDialog newInstance() {
        return new TaxEventDialog();
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // This test matches the one in onCreateView, so this branch runs only for dialogs that
            // passed the message, button text and URL check.
            if (bundle.getString("from") != null && bundle.getString("from").equalsIgnoreCase("TaxRequestData")) {
                String url = bundle.getString("com.resortscasino.pro.TAX_FRAGMENT_URL");
                // Posted sticky so the URL reaches a subscriber even if it registers after this
                // event.
                EventBus.getDefault().postSticky(new LoadUrlEvent(url));
                TaxEventsSchedulerService.stopTaxService(getActivity());
                dismiss();
            } else {
                TaxEventSendRequestData data = new TaxEventSendRequestData(sessionKey);
                // Each click builds and enqueues a new request and stores it in call, replacing
                // any earlier one.
                call = ApiClient.getInstance().getApi(getActivity()).sendTaxEvent(data);
                call.enqueue(new Callback<TaxEventSendResponse>() {
                    @Override
                    public void onResponse(Call<TaxEventSendResponse> call, Response<TaxEventSendResponse> response) {
                        // Retrofit delivers these callbacks on the main thread on Android; the
                        // dialog closes on any response, and only a successful body is sent to
                        // Sentry as JSON.
                        if (response.isSuccessful()) {
                            Sentry.captureMessage(new Gson().toJson(response.body()));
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
            Timber.d("Error while getting url from bundle!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tax_fragment, container);

        Bundle bundle = getArguments();
        // With no arguments there is nothing to show, so the dialog closes and returns the bare
        // layout without a button listener.
        if (bundle == null) {
            Timber.d("Error bundle null!");
            dismiss();
            return rootView;
        }

        String message = bundle.getString("com.resortscasino.pro.TAX_FRAGMENT_MESSAGE");
        String buttonText = bundle.getString("com.resortscasino.pro.TAX_FRAGMENT_BUTTON_TEXT");
        String url = bundle.getString("com.resortscasino.pro.TAX_FRAGMENT_URL");
        String from = bundle.getString("from");
        sessionKey = bundle.getString("mSessionKey");

        // Calling equalsIgnoreCase on the literal turns a null from into a plain mismatch.
        if ("TaxRequestData".equalsIgnoreCase(from)) {
            if (TextUtils.isEmpty(message) || TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(url)) {
                Timber.d("Error while getting tax data from bundle! \n" +
                        "message: " + message + ",\n" +
                        "buttonText: " + buttonText + ",\n" +
                        "url: " + url + ".");

                dismiss();
                return rootView;
            }
        } else {
            // Other sources skip the checks and always use Ok; the message is whatever the
            // arguments hold.
            buttonText = "Ok";
        }

        final Button button = rootView.findViewById(R.id.tax_event_button);
        button.setOnClickListener(this);
        button.setText(buttonText);

        TextView messageView = rootView.findViewById(R.id.tax_event_message);
        messageView.setText(message);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // A reply that comes after the dialog is gone must not dismiss it.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }
}
