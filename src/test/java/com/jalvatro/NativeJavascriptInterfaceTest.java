/*
 * Checks two calls on NativeJavascriptInterface under Robolectric. goToLobby must call the
 * GeoDialogListener's onConfirm once and post a LoadMainPage on the default EventBus. ajaxCallback
 * must log the URL it is given through Timber. A java.lang.reflect.Proxy implements the listener
 * and records each method name called on it, and a planted Timber tree collects log messages. The
 * test is on the bus only around goToLobby, and it then removes any sticky LoadMainPage.
 */
package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.bridge.GeoDialogListener;

import com.jalvatro.net.models.LoadMainPage;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

/** The old JS bridge: goToLobby returns to the main page, ajaxCallback feeds the trackers. */
@RunWith(RobolectricTestRunner.class)
public class NativeJavascriptInterfaceTest {
    /**
     * Set by onLoadMainPage when the bus delivers the event. It stays null if goToLobby posts
     * nothing, and the assertNotNull below catches that.
     */
    private LoadMainPage loadMainPage;

    /** Receives the main-page event the bridge posts. */
    @Subscribe
    public void onLoadMainPage(LoadMainPage event) {
        loadMainPage = event;
    }

    @Test
    public void lobbyGoesToTheMainPageAndAjaxUrlsReachTheTrackers() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        // Every call on the proxy, whatever the method, appends the method name to calls, so the
        // list shows exactly which listener methods the bridge invoked and in what order.
        GeoDialogListener dialogs = (GeoDialogListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GeoDialogListener.class}, (proxy, method, args) -> calls.add(method.getName()));
        // A synchronized list accepts log calls arriving from any thread without corrupting the
        // list.
        List<String> logs = Collections.synchronizedList(new ArrayList<>());
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(message);
            }
        };
        // The tree is planted before the bridge is built, so messages from construction onward are
        // captured. It is uprooted after ajaxCallback so it doesn't keep collecting after this
        // test.
        Timber.plant(tree);
        NativeJavascriptInterface bridge = new NativeJavascriptInterface(app, dialogs);

        // Registering only around goToLobby limits the subscription to that call. Without
        // unregister, this instance would stay subscribed on the process-wide default bus.
        EventBus.getDefault().register(this);
        bridge.goToLobby();
        EventBus.getDefault().unregister(this);
        // The list must hold onConfirm exactly once and no other listener call.
        assertEquals(Collections.singletonList("onConfirm"), calls);
        assertNotNull(loadMainPage);
        // Removes any sticky copy so it can't be delivered to subscribers registered later in the
        // same process.
        EventBus.getDefault().removeStickyEvent(LoadMainPage.class);

        bridge.ajaxCallback("http://127.0.0.1:1/api/balance/");
        Timber.uproot(tree);
        // The message must match in full: the fixed prefix followed by the URL unchanged.
        assertTrue(logs.contains("Check url to send event: http://127.0.0.1:1/api/balance/"));
    }
}
