/*
 * Shows a loading layout in a dialog that Back and outside touches can't close; it goes away only
 * through dismiss.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.resortscasino.pro.R;

public class LoadingDialog extends BaseDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.loading_dialog, container);

        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    /**
     * Every dismiss allows state loss, so it can be called after the activity has saved its state.
     */
    @Override
    public void dismiss() {
        super.dismissAllowingStateLoss();
    }

    public static String getDialogTag() {
        return "LOADING DIALOG";
    }
}
