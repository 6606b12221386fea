package com.jalvatro.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.jalvatro.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dialogs from the other version open, and their buttons do what their code says. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OldDialogsTest {

    private FragmentManager fm;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    private void open(DialogFragment dialog) {
        dialog.showNow(fm, "dialog");
    }

    @Test
    public void errorDialogShowsResourceTextAndButtonRunsListenerThenCloses() {
        ErrorDialog dialog = new ErrorDialog();
        // setData(int, int) resolves through the attached activity, before the view is built.
        fm.beginTransaction().add(dialog, "error").setMaxLifecycle(dialog, Lifecycle.State.CREATED).commitNow();
        dialog.setData(R.string.error_occured, R.string.go_back);
        boolean[] clicked = {false};
        dialog.setOnClickListener(v -> clicked[0] = true);
        fm.beginTransaction().setMaxLifecycle(dialog, Lifecycle.State.RESUMED).commitNow();

        assertEquals("An error occurred",
                ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
        dialog.getView().findViewById(R.id.dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(clicked[0]);
        assertNull(fm.findFragmentByTag("error"));
    }

    @Test
    public void loadingDialogClosesOnlyThroughDismiss() {
        LoadingDialog dialog = new LoadingDialog();
        open(dialog);
        dialog.getDialog().onBackPressed();
        assertTrue(dialog.getDialog().isShowing());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dialog"));
    }

    @Test
    public void noConnectionDialogClosesOnTheFirstTickWithANetwork() {
        NoConnectionDialog dialog = new NoConnectionDialog();
        open(dialog);
        assertTrue(dialog.getDialog().isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(fm.findFragmentByTag("dialog"));
    }

    @Test
    public void taxIpActionButtonDismissesAndEmptyMessageClosesAtOnce() {
        TaxIpActionFragment dialog = TaxIpActionFragment.newInstance();
        Bundle args = new Bundle();
        args.putString(TaxIpActionFragment.TAX_IP_ACTION_FRAGMENT_MESSAGE, "Your IP changed");
        dialog.setArguments(args);
        open(dialog);
        assertEquals("Your IP changed", ((TextView) dialog.getView()
                .findViewById(R.id.tax_ip_action_message)).getText().toString());
        dialog.getView().findViewById(R.id.tax_ip_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dialog"));

        TaxIpActionFragment empty = TaxIpActionFragment.newInstance();
        empty.setArguments(new Bundle());
        open(empty);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dialog"));
    }
}
