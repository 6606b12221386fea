/*
 * Shows a pop-up with the current time derived from MainActivity.clientTime and the time spent in
 * the session, refreshed once a second while the dialog is resumed. The session state arrives
 * through setters or through update, as an Observer of ObservableState and ObservableText.
 * timerHandler drives the refresh: resume sends MSG_START, which starts a self-repeating MSG_TICK,
 * and pause and dismiss clear the queued ticks. Invalid session data ends the session through
 * SessionDurationManager.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvatro.CasinoUtils;
import com.jalvatro.MainActivity;
import com.jalvatro.SessionDurationManager;
import com.resortscasino.pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.events.ObservableState;
import app.events.ObservableText;
import timber.log.Timber;

public class PopUpDialog extends BaseDialog implements Observer {

    /**
     * Month/day/year with 24-hour hours and minutes, in US locale so digits and layout don't
     * follow the device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);

    private TextView dateView;
    private TextView timeSpentView;
    private View.OnClickListener buttonListener;

    /**
     * These fields gate updateSpentTime; the clientTime field is only logged, while all
     * calculations read MainActivity.clientTime.
     */
    private long startGameTime;
    private long clientTime;
    private int responseCode;
    private String sessionKey;

    public void setButtonListener(View.OnClickListener listener) {
        buttonListener = listener;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    /**
     * MSG_STOP is queued first so pending ticks are dropped even when the fragment is no longer
     * added; when it is added, all messages, including that MSG_STOP, are removed at once and the
     * dialog closes with state loss allowed.
     */
    @Override
    public void dismiss() {
        timerHandler.sendEmptyMessage(MSG_STOP);
        if (getActivity() != null) {
            if (isAdded()) {
                timerHandler.removeCallbacksAndMessages(null);
                super.dismissAllowingStateLoss();
            }
        }
    }

    public void setStartGameTime(long time) {
        startGameTime = time;
    }

    public void setClientTime(long time) {
        clientTime = time;
    }

    public void setResponseCode(int code) {
        responseCode = code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pop_up_dialog, container);
        final Button button = rootView.findViewById(R.id.dialog_button);
        dateView = rootView.findViewById(R.id.dialog_current_date);
        timeSpentView = rootView.findViewById(R.id.dialog_time_spend);

        if (buttonListener != null)
            button.setOnClickListener(buttonListener);

        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    public void updateDate() {
        // The formatter always uses the EST zone; only the suffix text switches to EDT when New
        // York is on daylight time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("EST"));

        String timeZone = "EST";
        if (CasinoUtils.isNewYorkDaylightTime(new Date(MainActivity.clientTime))) {
            // Daylight saving time.
            timeZone = "EDT";
        }

        // Three outcomes: a known time with a visible activity shows the adjusted date, a known
        // time while the activity isn't visible shows the checking text, and no time yet shows the
        // no-data text.
        if (MainActivity.clientTime > 0) {
            if (MainActivity.isActivityVisible) {
                long dateInMillis = MainActivity.clientTime;

                // clientTime is advanced by the time since clientTimeReceivedAt. Example:
                // clientTime 1,000,000 ms and 30 s since it was received give 1,030,000 ms.
                dateInMillis += System.currentTimeMillis() - MainActivity.clientTimeReceivedAt;

                String date = dateFormat.format(new Date(dateInMillis)) + " " + timeZone;

                dateView.setText(getActivity().getResources().getString(R.string.dialog_current_date, date));
            } else {
                String date = getString(R.string.time_dialog_checking);
                dateView.setText(getActivity().getResources().getString(R.string.dialog_current_date, date));
            }
        } else {
            String date = getString(R.string.time_dialog_no_data);
            dateView.setText(getActivity().getResources().getString(R.string.dialog_current_date, date));
        }
    }

    /**
     * Shows elapsed session time as HH:MM:SS from the session start to now on the clientTime
     * clock. A failed check shows the not-logged text and, except in the invisible-activity case,
     * ends the session; since this runs on every tick, onSessionEnd can be called once a second.
     */
    public void updateSpentTime() {
        long timeStartSession = MainActivity.clientTime;
        // On daylight time the clientTime-based start moves back one hour, e.g. 10,000,000 ms
        // becomes 6,400,000 ms.
        if (CasinoUtils.isNewYorkDaylightTime(new Date(MainActivity.clientTime))) {
            long diffHour = TimeUnit.HOURS.toMillis(1);
            timeStartSession -= diffHour;
        }
        if (!TextUtils.isEmpty(sessionKey) && startGameTime != 0 && responseCode == 0) {
            if (MainActivity.isActivityVisible) {
                if (MainActivity.clientTime > 0 && MainActivity.clientTimeReceivedAt > 0) {
                    // Example: clientTime 10,000,000, startGameTime 4,000,000 and 5,000 ms since
                    // receipt give 6,005,000 ms, or 6005 s, shown as 01:40:05.
                    long differenceTime = timeStartSession - startGameTime + System.currentTimeMillis() - MainActivity.clientTimeReceivedAt;

                    long seconds = differenceTime / 1000;
                    // A start later than the current clock makes the difference negative; the view
                    // gets the not-logged text, the session ends and the formatting below is
                    // skipped.
                    if (seconds < 0) {
                        timeSpentView.setText(getActivity().getString(R.string.dialog_time_spend, getString(R.string.time_dialog_you_are_not_currently_logged)));
                        Timber.w("PopUpDialog updateSpentTime() diffInSeconds < 0");
                        Timber.w("mClientTime: %s", clientTime);
                        SessionDurationManager.getInstance().onSessionEnd();
                        return;
                    }

                    long minutes;
                    long hours;

                    // Splits into hours, minutes and seconds with hours wrapping at 24: 90,061 s
                    // is 1501 min and 25 h, shown as 01:01:01.
                    long[] times = {0, 0, 0};

                    times[2] = seconds >= 60 ? seconds % 60 : seconds;

                    minutes = seconds / 60;
                    times[1] = minutes >= 60 ? minutes % 60 : minutes;

                    hours = minutes / 60;
                    times[0] = hours >= 24 ? hours % 24 : hours;

                    timeSpentView.setVisibility(View.VISIBLE);

                    String finalText = String.format(Locale.US, "%02d:%02d:%02d", times[0], times[1], times[2]);

                    timeSpentView.setText(getActivity().getString(R.string.dialog_time_spend, finalText));
                } else {
                    //Some internal cleanup
                    SessionDurationManager.getInstance().onSessionEnd();

                    timeSpentView.setText(getActivity().getString(R.string.dialog_time_spend, getString(R.string.time_dialog_you_are_not_currently_logged)));
                    Timber.d("PopUpDialog updateSpentTime() ClientTime < 0");
                }
            } else {
                timeSpentView.setText(getActivity().getString(R.string.dialog_time_spend, getString(R.string.time_dialog_checking)));
                Timber.d("PopUpDialog updateSpentTime() isAlreadyLoad false, checking...");
            }
        } else {
            timeSpentView.setText(getActivity().getString(R.string.dialog_time_spend, getString(R.string.time_dialog_you_are_not_currently_logged)));

            SessionDurationManager.getInstance().onSessionEnd();

            Timber.d("PopUpDialog updateSpentTime() sessionKey or mStartGameTime or mResponseCode not valid");
        }
    }

    /**
     * On cancel, SessionDurationManager is asked to schedule the dialog again.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Timber.d("PopUpDialog was closed by button back");

        SessionDurationManager.getInstance().scheduleDialog();
    }

    /**
     * MSG_PAUSE is handled after messages already queued and then clears every pending message, so
     * no tick runs while paused.
     */
    @Override
    public void onPause() {
        timerHandler.sendEmptyMessage(MSG_PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MSG_START triggers an immediate tick, which then reschedules itself every second.
        timerHandler.sendEmptyMessage(MSG_START);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Reads the status and last-updated time from the state; any other observable is cast to
        // ObservableText for the session key.
        if (observable instanceof ObservableState) {
            long startGameTime = ((ObservableState) observable).getLastUpdated();
            int responseCode = ((ObservableState) observable).getStatus();

            // Either field, or both, may change in one notification.
            if (this.responseCode != responseCode) {
                setResponseCode(responseCode);
            }
            if (this.startGameTime != startGameTime) {
                setStartGameTime(startGameTime);
                return;
            }
        } else {
            //it's SessionKey
            String sessionKey = ((ObservableText) observable).getText();
            setSessionKey(sessionKey);
        }
    }

    public static String getDialogTag() {
        return "POP_UP_DIALOG";
    }

    final int MSG_START = 1;
    final int MSG_TICK = 2;
    final int MSG_STOP = 3;
    final int MSG_PAUSE = 4;

    /**
     * Created with no Looper argument, so it runs on the thread that builds the fragment. A tick
     * reschedules itself only while the fragment is added, so the loop stops by itself after
     * detachment; returning false lets Handler's default handling also run.
     */
    Handler timerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_START:
                    Timber.d("PopUpDialog' timer started");
                    timerHandler.sendEmptyMessage(MSG_TICK);
                    break;
                case MSG_TICK:
                    if (isAdded()) {
                        updateDate();
                        updateSpentTime();

                        timerHandler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                    } else {
                        Timber.d("PopUpDialog' fragment  isAdded() = %s", isAdded());
                    }
                    break;
                case MSG_STOP:
                    Timber.d("PopUpDialog' timer stopped");
                    timerHandler.removeMessages(MSG_TICK);
                    break;
                case MSG_PAUSE:
                    Timber.d("PopUpDialog' timer pause");
                    timerHandler.removeCallbacksAndMessages(null);
                    break;
            }
            return false;
        }
    });
}
