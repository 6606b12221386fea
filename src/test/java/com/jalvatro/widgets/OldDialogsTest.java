/*
 * Opens each dialog fragment on a bare FragmentActivity under Robolectric, drives its buttons,
 * timers or observers, and then checks three things: the text shown, the events posted on the
 * default EventBus, and whether the fragment is gone from the FragmentManager. Each test registers
 * on the bus before it runs and keeps the latest LoadUrlEvent and LoadMainPage; tearDown
 * unregisters and drops all sticky events. Dialogs that consult GeoCheckManager or
 * SessionDurationManager need initManagers first. After a click or dismiss, the main looper is
 * idled so the posted fragment removal actually runs before the tag lookup.
 */
package com.jalvatro.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import app.bridge.GeoDialogListener;
import app.bridge.GeoEventListener;
import app.events.ObservableState;
import app.net.SessionHolder;

import com.jalvatro.GeoCheckManager;
import com.jalvatro.MainActivity;
import com.jalvatro.R;
import com.jalvatro.SessionDurationManager;
import com.jalvatro.net.models.LoadMainPage;
import com.jalvatro.net.models.LoadUrlEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialogs from the other version open, and their buttons do what their code says. */
@RunWith(RobolectricTestRunner.class)
public class OldDialogsTest {

    private FragmentActivity activity;
    private FragmentManager fm;
    /**
     * Holds the most recent LoadUrlEvent. A later post overwrites it, so in a test that opens
     * several dialogs it reflects only the last one.
     */
    private LoadUrlEvent loadUrlEvent;
    private LoadMainPage loadMainPage;

    @Before
    public void setUp() {
        // setup() takes the activity to resumed, so showNow can commit at once.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Sticky events outlive unregister, so they are dropped to keep the next test's subscriber
        // from receiving them on registration.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Receives the URL events the dialogs post. */
    @Subscribe
    public void onLoadUrl(LoadUrlEvent event) {
        loadUrlEvent = event;
    }

    /** Receives the main-page events the dialogs post. */
    @Subscribe
    public void onLoadMainPage(LoadMainPage event) {
        loadMainPage = event;
    }

    /** Sets up the two managers as MainActivity does, on this test's activity. */
    private void initManagers() throws Exception {
        GeoCheckManager.init(activity.getApplicationContext(), null, null);
        // SessionDurationManager's init isn't callable from this package, so it is found by its
        // exact parameter types and made accessible. A changed signature makes getDeclaredMethod
        // throw NoSuchMethodException.
        Method init = SessionDurationManager.class.getDeclaredMethod(
                "init", FragmentActivity.class, GeoEventListener.class, GeoDialogListener.class);
        init.setAccessible(true);
        // The null target makes this a static invocation. Both listener arguments are null.
        init.invoke(null, activity, null, null);
    }

    private void open(DialogFragment dialog) {
        // showNow commits synchronously, so getView and getDialog are ready when it returns. Every
        // dialog opened this way uses the tag "dialog", which the removal checks look up.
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
        // Raising the cap to RESUMED builds the view, which then shows the resource texts set
        // above.
        fm.beginTransaction().setMaxLifecycle(dialog, Lifecycle.State.RESUMED).commitNow();

        assertEquals("An error occurred",
                ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
        dialog.getView().findViewById(R.id.dialog_button).performClick();
        // Dismissal runs as posted work, so the looper is idled before checking that the tag no
        // longer resolves.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(clicked[0]);
        assertNull(fm.findFragmentByTag("error"));
    }

    @Test
    public void loadingDialogClosesOnlyThroughDismiss() {
        LoadingDialog dialog = new LoadingDialog();
        open(dialog);
        // The back press leaves the dialog showing, so only the dismiss call below removes it.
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

        // Advancing 1100 ms of looper time lets a check scheduled within about a second run. With
        // the connectivity the test environment reports, that first check removes the dialog.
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
        // Without a message argument, the fragment removes itself as soon as the looper is idled,
        // with no click.
        empty.setArguments(new Bundle());
        open(empty);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dialog"));
    }

    @Test
    public void reconnectDialogGoesToTheMainPageWhenTheSessionCodeTurnsToMinusOne() throws Exception {
        initManagers();
        // As after a session reply with code 0.
        Field previous = SessionDurationManager.class.getDeclaredField("previousResponseCode");
        previous.setAccessible(true);
        // The field is private, so it is set by reflection. A previous code of 0 followed by -1
        // below is the change that sends the dialog to the main page.
        previous.setInt(SessionDurationManager.getInstance(), 0);
        ReconnectDialog dialog = new ReconnectDialog();
        open(dialog);
        // Code 1 does not trigger the main-page path, so the dialog stays added.
        dialog.checkResponseCode(1);
        assertTrue(dialog.isAdded());

        // -1 after a previous 0 posts LoadMainPage and dismisses the dialog.
        dialog.checkResponseCode(-1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loadMainPage);
        assertNull(fm.findFragmentByTag("dialog"));
    }

    @Test
    public void geoCheckDialogShowsTheTimeoutPageAndItsButtonLeavesForTheMainPage() throws Exception {
        initManagers();
        // The button builds its target from SessionHolder.defaultBaseUrl, so the expected URL
        // below is built from the same base.
        SessionHolder.defaultBaseUrl = "http://127.0.0.1:1/";
        GeoCheckPopUpDialog dialog = new GeoCheckPopUpDialog();
        open(dialog);
        WebView page = dialog.getView().findViewById(R.id.dialog_web_view);
        assertEquals("file:///android_asset/geocheck.html", shadowOf(page).getLastLoadedUrl());
        // Fifteen seconds of looper time passes the dialog's timeout, and the page switches to the
        // timeout asset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("file:///android_asset/geocheck_timeout.html", shadowOf(page).getLastLoadedUrl());

        dialog.getView().findViewById(R.id.dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.buildMainPageUrl(activity, SessionHolder.defaultBaseUrl), loadUrlEvent.getUrl());
        assertNull(fm.findFragmentByTag("dialog"));
        // Leaving through the button also leaves GeoCheckManager reporting that the user is not in
        // a real game.
        assertFalse(GeoCheckManager.getInstance().isInRealGame());
    }

    @Test
    public void popUpDialogShowsNotLoggedInAndItsButtonRunsTheListener() {
        PopUpDialog dialog = new PopUpDialog();
        // The listener dismisses the dialog, so the final removal check proves the button invoked
        // it.
        View.OnClickListener listener = v -> dialog.dismiss();
        dialog.setOnClickListener(listener);
        open(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        // Before any notification, the text is dialog_time_spend formatted with the not-logged-in
        // string.
        assertEquals(activity.getString(R.string.dialog_time_spend,
                activity.getString(R.string.time_dialog_you_are_not_currently_logged)),
                ((TextView) dialog.getView().findViewById(R.id.dialog_time_spend)).getText().toString());

        // One notification changes the code and the start time, as at log-in: the time spent shows.
        ObservableState state = new ObservableState();
        // The first notification records status -1, so the second one, with status 0, is a change
        // of code as at log-in.
        state.addObserver(dialog);
        state.setStatus(-1);
        state.notifyObservers();
        long now = System.currentTimeMillis();
        // The client clock fields are set to now, and the activity is marked visible, so the
        // elapsed time is measured from this moment.
        MainActivity.clientTime = now;
        MainActivity.clientTimeReceivedAt = now;
        MainActivity.isActivityVisible = true;
        dialog.setSessionKey("sid-7");
        state.setStatus(0);
        // The start time is 7,200,000 ms (two hours) back, so the shown time reads 02:00:0x; the
        // regex below also accepts 01:00:0x.
        state.setLastUpdated(now - 7200000L);
        state.notifyObservers();
        // One second of looper time lets the periodic display refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String spent = ((TextView) dialog.getView().findViewById(R.id.dialog_time_spend)).getText().toString();
        assertTrue(spent, spent.matches(".*0[12]:00:0\\d.*"));

        dialog.getView().findViewById(R.id.dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dialog"));
    }

    @Test
    public void taxFragmentButtonOpensTheTaxUrlAndCloses() {
        TaxFragment dialog = TaxFragment.newInstance();
        Bundle args = new Bundle();
        // "from" set to TaxRequestData selects the request variant, whose button shows the given
        // text and posts the given URL.
        args.putString("from", "TaxRequestData");
        args.putString(TaxFragment.TAX_FRAGMENT_MESSAGE, "Tax form needed");
        args.putString(TaxFragment.TAX_FRAGMENT_BUTTON_TEXT, "Open");
        args.putString(TaxFragment.TAX_FRAGMENT_URL, "http://127.0.0.1:1/tax/");
        dialog.setArguments(args);
        open(dialog);
        TextView button = dialog.getView().findViewById(R.id.tax_event_button);
        assertEquals("Open", button.getText().toString());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:1/tax/", loadUrlEvent.getUrl());
        assertNull(fm.findFragmentByTag("dialog"));

        // A win notice comes without "from": its button acknowledges with "Ok".
        TaxFragment win = TaxFragment.newInstance();
        Bundle winArgs = new Bundle();
        winArgs.putString(TaxFragment.TAX_FRAGMENT_MESSAGE, "Your win needs tax details");
        win.setArguments(winArgs);
        open(win);
        // Without a "from" argument and without button text, the button falls back to "Ok".
        assertEquals("Ok", ((TextView) win.getView().findViewById(R.id.tax_event_button)).getText().toString());
    }
}
