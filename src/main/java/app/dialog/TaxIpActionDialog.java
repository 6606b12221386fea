/*
 * Shows a tax IP action message from the fragment arguments with a button that only closes the
 * dialog; an empty message closes it right away.
 */
package app.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.resortscasino.pro.R;

import timber.log.Timber;

public class TaxIpActionDialog extends BaseDialog implements View.OnClickListener {
    public final static String TAG = TaxIpActionDialog.class.getSimpleName();

    public static TaxIpActionDialog newInstance() {
        return new TaxIpActionDialog();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tax_ip_action_fragment, container);

        // Arguments must be set before showing, since getString is called on them directly.
        Bundle bundle = getArguments();

        String message = bundle.getString("com.resortscasino.pro.TAX_IP_ACTION_FRAGMENT_MESSAGE");

        // A null or empty message logs, dismisses and returns the layout with no button listener.
        if (TextUtils.isEmpty(message)) {
            Timber.d("Error while getting tax ip action data from bundle! \n" +
                    "message: " + message + "\n");

            dismiss();
            return rootView;
        }

        final Button button = rootView.findViewById(R.id.tax_ip_action_button);
        button.setOnClickListener(this);
        TextView messageView = rootView.findViewById(R.id.tax_ip_action_message);
        messageView.setText(message);

        return rootView;
    }
}
