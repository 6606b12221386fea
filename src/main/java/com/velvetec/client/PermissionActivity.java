/*
 * Shows no screen of its own: on creation it asks the user for fine and coarse location access,
 * then closes once the system returns the answer.
 */
package com.velvetec.client;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;

@TargetApi(23)
public class PermissionActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        // Asks for both location permissions with request code 0; the answer finishes the activity.
        requestPermissions(permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Closes whether or not access was granted, so callers have to check the grant themselves.
        finish();
    }
}
