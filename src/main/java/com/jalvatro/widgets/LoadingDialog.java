/*
 * Shows a loading view that back presses and outside touches cannot cancel, so it stays up until
 * code dismisses it. dismiss is overridden to allow state loss, so closing it after the activity
 * saved its state does not throw.
 */
package com.jalvatro.widgets;

import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatro.R;

public class LoadingDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 14 and later this uses a device-default dialog theme without an action bar, and
        // on older devices a no-title theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar_OverlayActionModes);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loading_dialog, container);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void dismiss() {
        super.dismissAllowingStateLoss();
    }

    public static String getTagValue() {
        return "LOADING DIALOG";
    }
}
