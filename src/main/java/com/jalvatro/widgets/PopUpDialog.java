/*
 * A dialog fragment that cannot be cancelled by the user shows the current time in New York and
 * the time spent in the session, refreshing both about once a second through a Handler message
 * loop. onResume starts the loop and onPause clears every queued message. dismiss stops the loop
 * before closing. The session key, start time and response code arrive through the setters or
 * through Observer.update. Both displayed times come from MainActivity's static clientTime and
 * clientTimeReceivedAt, moved forward by the device milliseconds that have passed since clientTime
 * was received.
 */
package com.jalvatro.widgets;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.events.ObservableState;
import app.events.ObservableText;

import com.jalvatro.CasinoUtils;
import com.jalvatro.MainActivity;
import com.jalvatro.R;
import com.jalvatro.SessionDurationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class PopUpDialog extends DialogFragment
        implements Observer {
    private static final Logger logger = Logger.getLogger(PopUpDialog.class);
    private View.OnClickListener onClickListener;
    private TextView mCurrentDate;
    private TextView mSpentTime;
    private long mStartGameTime;
    private String sessionKey;
    private long mClientTime;
    private int mResponseCode;
    /**
     * Shared by every call to updateCurrentTime, which sets its time zone again on each call
     * before formatting.
     */
    private SimpleDateFormat currentDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices at API 14 or newer get the device-default dialog theme without an action bar,
        // and older ones get a no-title theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar_OverlayActionModes);
        }
    }
    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, which
     * is why state is passed through setters rather than constructor arguments.
     */
    public PopUpDialog() {

    }


    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts the refresh loop, because onPause removed all pending messages.
        mHandler.sendEmptyMessage(MSG_START_TIMER);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_up_dialog, container);

        Button mButtonGotIt = (Button) view.findViewById(R.id.dialog_button);
        mCurrentDate = (TextView) view.findViewById(R.id.dialog_current_date);
        mSpentTime= (TextView) view.findViewById(R.id.dialog_time_spend);

        // The listener is attached only here, so setOnClickListener has to be called before the
        // view is created, or the button gets no listener.
        if(onClickListener!=null){
            mButtonGotIt.setOnClickListener(onClickListener);
        }
        // Together with the isCancelable override, this keeps back presses and outside touches
        // from closing the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }



    /**
     * The current server time is estimated as clientTime plus the device time elapsed since it was
     * received. For example, clientTime 1,000,000 received at device time 500,000 and read at
     * 530,000 gives 1,030,000 ms. A non-positive clientTime shows the no-data text, and a hidden
     * activity shows the checking text.
     */
    public void updateCurrentTime() {
        // The format always uses the "EST" zone. The suffix is chosen from
        // MainActivity.clientTime, not from the time being shown.
        currentDateFormat.setTimeZone(TimeZone.getTimeZone("EST"));
        String sufixDate="EST";
        if (CasinoUtils.isNewYorkDaylightTime(new Date(MainActivity.clientTime))) {
            sufixDate="EDT";
        }
        if (MainActivity.clientTime > 0) {
            if(MainActivity.isActivityVisible) {
                long currentClientTime = System.currentTimeMillis() - MainActivity.clientTimeReceivedAt + MainActivity.clientTime;
                mCurrentDate.setText(getActivity().getResources().getString(R.string.dialog_current_date, currentDateFormat.format(new Date(currentClientTime))+" "+sufixDate) );
            }
            else {
                mCurrentDate.setText(getActivity().getResources().getString(R.string.dialog_current_date, getString(R.string.time_dialog_checking)));
            }
        } else {
            mCurrentDate.setText(getActivity().getResources().getString(R.string.dialog_current_date, getString(R.string.time_dialog_no_data)));
        }
    }

    /**
     * The elapsed session time is computed from the start time and the adjusted client time, then
     * formatted as hours, minutes and seconds.
     */
    public void updateSpentTime() {
        long customClientTime = MainActivity.clientTime;
        // shift the client time back by one hour while daylight saving time applies
        if(CasinoUtils.isNewYorkDaylightTime(new Date(MainActivity.clientTime))) {
            customClientTime = MainActivity.clientTime - 3600000;
        }

        // A response code of 0 counts as valid; any other code, a null key or a zero start time
        // shows the not-logged-in text.
        if (sessionKey == null || mStartGameTime == 0 || mResponseCode != 0 ) {
            mSpentTime.setText(getActivity().getString(R.string.dialog_time_spend, getString(R.string.time_dialog_you_are_not_currently_logged)));
            logger.error("PopUpDialog updateSpentTime() sessionKey or mStartGameTime or mResponseCode not valid");
        }

        else if(MainActivity.isActivityVisible) {

            if (MainActivity.clientTime > 0 && MainActivity.clientTimeReceivedAt > 0) {
                // For example, customClientTime 10,000,000 ms, start 6,000,000 ms and a receipt
                // 5,000 ms ago give (10,000,000 - 6,000,000 + 5,000) / 1000 = 4005 seconds.
                long currentTime = (customClientTime - mStartGameTime + System.currentTimeMillis() - MainActivity.clientTimeReceivedAt) / 1000;

                if (currentTime < 0) {
                    mSpentTime.setText(getActivity().getString(R.string.dialog_time_spend, getString(R.string.time_dialog_you_are_not_currently_logged)));
                    logger.error("PopUpDialog updateSpentTime() diffInSeconds < 0");
                    logger.error("mClientTime: " + mClientTime);
                }

                else {

                    // For non-negative values each conditional equals a plain modulo. Tracing 4005
                    // gives seconds 4005 % 60 = 45, then 66 minutes, so 66 % 60 = 6, then 1 hour,
                    // which prints "01:06:45". Hours wrap at 24, so 90,000 seconds prints
                    // "01:00:00".
                    long[] diff = new long[]{0, 0, 0};
                    diff[2] = (currentTime >= 60
                            ? currentTime % 60
                            : currentTime);

                    currentTime /= 60;

                    diff[1] = (currentTime >= 60
                            ? currentTime % 60
                            : currentTime);

                    currentTime /= 60;

                    diff[0] = (currentTime >= 24
                            ? currentTime % 24
                            : currentTime);

                    mSpentTime.setVisibility(View.VISIBLE);
                    String formatTime = String.format("%02d:%02d:%02d", diff[0], diff[1], diff[2]);
                    mSpentTime.setText(getActivity().getString(R.string.dialog_time_spend, formatTime));
                }
            } else {
                mSpentTime.setText(getActivity().getString(R.string.dialog_time_spend, getString(R.string.time_dialog_you_are_not_currently_logged)));
                logger.error("PopUpDialog updateSpentTime() ClientTime < 0");
            }
        }
        else
        {
            mSpentTime.setText(getActivity().getString(R.string.dialog_time_spend, getString(R.string.time_dialog_checking)));
            logger.debug("PopUpDialog updateSpentTime() isAlreadyLoad false, checking...");
        }

    }


    public void setStartSessionTime(long startSessionTime){
        mStartGameTime =startSessionTime;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * mClientTime is read only by the error log in updateSpentTime; the displayed times use
     * MainActivity.clientTime instead.
     */
    public void setmClientTime(long mClientTime) {
        this.mClientTime = mClientTime;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onPause() {
        // Clearing the queue before super.onPause stops the self-rescheduling update before the
        // fragment leaves the resumed state.
        mHandler.sendEmptyMessage(MSG_PAUSE_TIMER);
        super.onPause();
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public void dismiss() {
        // The stop message is queued first. When the fragment is still attached,
        // removeCallbacksAndMessages then drops it along with any pending update, and
        // dismissAllowingStateLoss closes the dialog without throwing if state has already been
        // saved. When it is detached, only the stop message is queued.
        mHandler.sendEmptyMessage(MSG_STOP_TIMER);
        if (getActivity() != null && isAdded()) {
            mHandler.removeCallbacksAndMessages(null);
            super.dismissAllowingStateLoss();
        }
    }
    /**
     * The message codes handled by mHandler; START triggers an immediate UPDATE, and each UPDATE
     * schedules the next.
     */
    final int MSG_START_TIMER = 1;
    final int MSG_UPDATE_TIMER = 2;
    final int MSG_STOP_TIMER = 3;
    final int MSG_PAUSE_TIMER = 4;

    /**
     * With no Looper argument, the Handler binds to the thread that constructs the dialog. Since
     * handleMessage updates views, that thread has to be the main thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_TIMER:
                    logger.debug("PopUpDialog' timer started");
                    mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                    break;
                case MSG_UPDATE_TIMER:
                    // The loop ends by itself once the fragment is detached, because no further
                    // update is scheduled.
                    if (isAdded()) {
                        updateCurrentTime();
                        updateSpentTime();
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, 1000);
                    } else {
                        logger.error("PopUpDialog' fragment  isAdded() = " +isAdded());
                    }
                    break;
                case MSG_STOP_TIMER:
                    logger.debug("PopUpDialog' timer stopped");
                    // STOP removes only pending updates, whereas PAUSE removes every queued
                    // message and callback.
                    mHandler.removeMessages(MSG_UPDATE_TIMER);
                    break;
                case MSG_PAUSE_TIMER:
                    logger.debug("PopUpDialog' timer pause");
                    mHandler.removeCallbacksAndMessages(null);
                    break;
            }
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        logger.debug("PopUpDialog was closed by button back");
        // Cancelling asks SessionDurationManager to schedule the dialog again.
        SessionDurationManager.getInstance().scheduleDialog();
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public static String getTagValue(){
        return "POP_UP_DIALOG";
    }

    public void setmResponseCode(int mResponseCode) {
        this.mResponseCode = mResponseCode;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Each field is written only when the notified value differs from the stored one.
        if (observable instanceof ObservableState) {
            long sessionStartTime = ((ObservableState) observable).getLastUpdated();
            int currentResponseCode = ((ObservableState) observable).getStatus();
            // A notification may change both the response code and the start time, as at log-in.
            if (mResponseCode != currentResponseCode) {
                setmResponseCode(currentResponseCode);
            }
            if (mStartGameTime != sessionStartTime){
                    setStartSessionTime(sessionStartTime);
            }
        } else {
            // Any observable other than ObservableState must be an ObservableText, or this cast
            // throws.
            setSessionKey(((ObservableText) observable).getText());
        }
    }


}
