/*
 * Holds the settings PribeLixSdk reads at start-up; every field has a default value.
 */
package sdk.core

import android.app.Activity
import android.content.Intent
import com.pribelix.android.sdk.internal.notification.remote.NotificationActionCallback

class SdkOptions {
    var appKey: String? = null

    /**
     * At -1, PribeLixSdk falls back to statusBarIconRes; an accentColorRes of -1 sets no icon
     * background color.
     */
    var smallIconRes: Int = -1

    var largeIconRes: Int = -1

    var statusBarIconRes: Int = 0

    var accentColorRes: Int = -1

    var channelId: String? = null

    var interstitialIntent: Intent? = null

    var name: String? = null

    var actionCallback: NotificationActionCallback? = null

    var interstitialActivityClass: Class<out Activity>? = null
}
