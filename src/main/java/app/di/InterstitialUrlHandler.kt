/*
 * Turns pribelix URLs clicked inside an interstitial into permission actions. A yes host attaches
 * a PermissionFragment for location or notification to the activity. A no host completes the
 * current entry in the permission queue and then closes the activity. An unknown host only closes
 * the activity.
 */
package app.di

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import app.prefs.PushPrefs
import permissions.PermissionFragment
import permissions.PermissionKind
import permissions.PermissionRequestQueue

class InterstitialUrlHandler(
    private val settings: PushPrefs,
    private val permissionService: PermissionRequestQueue
) {

   companion object

   /**
    * Returns true for every pribelix URL, known host or not. Any other scheme returns false and
    * is left to the caller.
    */
   fun handleUrl(url: Uri, interstitialActivity: FragmentActivity): Boolean {
        // Only the scheme is checked here; the host alone picks the action, and the path and query
        // are ignored.
        if (url.scheme == "pribelix") {
            Intent(interstitialActivity, PermissionFragment::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            when (url.host) {
                "location-yes" -> {
                    // The fragment is added with no view container, under a fixed tag. The false
                    // flag sets this host apart from location-settings-yes, which passes true.
                    val permissionRequestFragment =
                        PermissionFragment.newInstance(PermissionKind.LOCATION.toString(), false)
                    interstitialActivity.supportFragmentManager.beginTransaction().add(
                        permissionRequestFragment,
                        "PermissionRequestFragment"
                    ).commit()
                }
                "location-settings-yes" -> {
                    val permissionRequestFragment =
                        PermissionFragment.newInstance(PermissionKind.LOCATION.toString(), true)
                    interstitialActivity.supportFragmentManager.beginTransaction().add(
                        permissionRequestFragment,
                        "PermissionRequestFragment"
                    ).commit()
                }
                "location-no",
                "location-settings-no" -> {
                    // Both location refusals share this branch, and the queue's current request is
                    // completed before the activity finishes.
                    permissionService.completeCurrent()
                    interstitialActivity.finish()
                }
                "notification-yes" -> {
                    val permissionRequestFragment =
                        PermissionFragment.newInstance(PermissionKind.NOTIFICATION.toString(), false)
                    interstitialActivity.supportFragmentManager.beginTransaction().add(
                        permissionRequestFragment,
                        "PermissionRequestFragment"
                    ).commit()
                }
                "notification-settings-yes" -> {
                    // This matches notification-yes except that the second argument is true, the
                    // same pattern the location hosts follow.
                    val permissionRequestFragment = PermissionFragment.newInstance(PermissionKind.NOTIFICATION.toString(), true)
                    interstitialActivity.supportFragmentManager.beginTransaction().add(permissionRequestFragment, "PermissionRequestFragment").commit()
                }
                "notification-no" -> {
                    permissionService.completeCurrent()
                    interstitialActivity.finish()
                }
                "notification-settings-no" -> {
                    permissionService.completeCurrent()
                    interstitialActivity.finish()
                }
                else -> {
                    // An unknown host finishes the activity without calling completeCurrent, so
                    // the queue's current entry is not completed here.
                    interstitialActivity.finish()
                }
            }
            return true
        }
        return false
    }
}
