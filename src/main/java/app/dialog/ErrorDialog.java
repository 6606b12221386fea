/*
 * Shows an error pop-up with a title, a date line and a go-back button, reusing the pop_up_dialog
 * layout with the time-spent view hidden. Callers set the texts and an optional click listener
 * before the view is created, because onCreateView reads them only once.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.resortscasino.pro.R;

public class ErrorDialog extends BaseDialog {

    private String title;
    private String date;
    private View.OnClickListener buttonListener;

    public void setTitleAndDate(String title, String date) {
        this.title = title;
        this.date = date;
    }

    public void setButtonListener(View.OnClickListener listener) {
        buttonListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pop_up_dialog, container);
        final Button button = rootView.findViewById(R.id.dialog_button);
        final TextView titleView = rootView.findViewById(R.id.dialog_title);
        titleView.setText(title);
        final TextView dateView = rootView.findViewById(R.id.dialog_current_date);
        dateView.setText(date);
        rootView.findViewById(R.id.dialog_time_spend).setVisibility(View.GONE);
        button.setText(R.string.go_back);
        // Without a listener the button gets none, so tapping it does nothing and the dialog,
        // which can't be cancelled, stays open; with one, the listener runs first and the dialog
        // is dismissed after it.
        if (buttonListener != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonListener.onClick(v);
                    dismiss();
                }
            });

        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    public static String getDialogTag() {
        return "ERROR_DIALOG";
    }
}
