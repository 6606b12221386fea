/*
 * Checks that VelveTecTask.triggerGeolocation lets InvalidLicenseFormatException propagate when
 * the license string is malformed. A plain Application replaces the app's own application class.
 * The listener bodies are empty because only the thrown exception is checked.
 */
package com.jalvatro;

import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.velvetec.client.Error;
import com.velvetec.client.InvalidLicenseFormatException;
import com.velvetec.client.VelveTecClientListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The other version's geolocation task hands a refused request to its caller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VelveTecTaskTest {

    @Test
    public void aMalformedLicenceReachesTheCaller() {
        Application app = RuntimeEnvironment.getApplication();
        // Each setter returns the task, so the calls chain from newInstance. The device-config
        // listener answers true for whatever it is given.
        VelveTecTask task = VelveTecTask.newInstance(app)
                .setListener(new VelveTecClientListener() {
                    @Override
                    public void onGeolocationAvailable(String data) {
                    }

                    @Override
                    public void onGeolocationFailed(Error error, String errorMessage) {
                    }
                })
                .setDeviceConfigEventListener(missing -> true);
        // assertThrows fails if triggerGeolocation returns normally or throws a different
        // exception type. The remaining arguments are fixed sample values, with null in the fourth
        // position.
        assertThrows(InvalidLicenseFormatException.class,
                () -> task.triggerGeolocation(app, "not a licence", "cust-7", null, "Launch", "sid-7"));
    }
}
