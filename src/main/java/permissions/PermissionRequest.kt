/*
 * Carries one queued permission request: its id, kind, requesting activity and interstitial
 * intent.
 */
package permissions

import android.app.Activity
import android.content.Intent

data class PermissionRequest(
    val requestId: Long,
    val permission: PermissionKind,
    val activity: Activity,
    val interstitialIntent: Intent
)
