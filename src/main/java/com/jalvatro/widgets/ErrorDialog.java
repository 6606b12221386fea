/*
 * Shows a modal error pop-up with a title, a message and a single go-back button, hiding the time
 * field of the layout it uses. Callers set the text and the click listener before the view is
 * created, because onCreateView reads them only once. Back presses and outside touches do not
 * cancel it, so it closes only through the button or from code.
 */
package com.jalvatro.widgets;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvatro.R;

public class ErrorDialog extends DialogFragment {

    private View.OnClickListener onClickListener;
    private String mTitle;
    private String mMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 14 and later this picks a device-default dialog theme without an action bar, and
        // on older devices a no-title theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar_OverlayActionModes);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pop_up_dialog, container);
        Button mButtonGotIt = (Button) v.findViewById(R.id.dialog_button);
        TextView messageTextView = (TextView) v.findViewById(R.id.dialog_title);
        messageTextView.setText(mTitle);
        // The message goes into the dialog_current_date text view of the layout, and the time
        // field is hidden below.
        messageTextView = (TextView) v.findViewById(R.id.dialog_current_date);
        messageTextView.setText(mMessage);
        v.findViewById(R.id.dialog_time_spend).setVisibility(View.GONE);
        mButtonGotIt.setText(R.string.go_back);
        // Without a listener the button gets no handler, and because cancelling is turned off the
        // dialog then stays open until it is dismissed from code.
        if (onClickListener != null) {
            mButtonGotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                    dismiss();
                }
            });
        }
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        return v;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setData(String title, String message) {
        mTitle = title;
        mMessage = message;
    }

    /**
     * Resolves the string resource ids through the activity, so the fragment must already be
     * attached; before that getActivity returns null and this call throws.
     */
    public void setData(int title, int message) {
        Resources res = getActivity().getResources();
        setData(res.getString(title),res.getString(message));
    }

    public static String getTagValue() {
        return "ERROR_DIALOG";
    }
}
