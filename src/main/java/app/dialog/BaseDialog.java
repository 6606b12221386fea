/*
 * Gives subclasses the device-default no-action-bar dialog theme: onCreate calls applyStyle, so
 * setStyle runs before the dialog is built.
 */
package app.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class BaseDialog extends DialogFragment {

    protected void applyStyle() {
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStyle();
    }
}
