/*
 * Handles permission interstitials one at a time: addRequest appends to a FIFO queue, and
 * processNext starts the head only while busy is false, leaving it in the queue as it is handled.
 * handleRequest picks a placement from the current grant state and shows it through
 * InterstitialService, or shows nothing. completeCurrent removes the head, clears busy and starts
 * the next request; it runs on an interstitial failure, when no placement is needed, or when
 * called from outside.
 */
package permissions

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.di.InterstitialCallback
import app.di.InterstitialRequest
import app.di.InterstitialService
import app.prefs.PushPrefs
import placement.Placement
import logging.Logger
import java.util.LinkedList
import java.util.Queue

class PermissionRequestQueue(private val interstitialService: InterstitialService,
                             private val settings: PushPrefs) {
    private val queue: Queue<PermissionRequest> = LinkedList()
    /**
     * This is true from the moment the head is handed to handleRequest until completeCurrent, so
     * whenever it is false at rest the queue is empty.
     */
    private var busy: Boolean = false

    private fun handleRequest(request: PermissionRequest) {
        Logger.log("Looking at this permission: ${request.permission}")
        val placement: Placement? = when (request.permission) {
            PermissionKind.NOTIFICATION -> {
                // Below API 33 the notification permission is not checked, so the placement is
                // null and the request completes at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && (ContextCompat.checkSelfPermission(request.activity, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)) {
                    // When a rationale is due the user is sent to settings; otherwise the in-app
                    // prompt placement is used.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(request.activity,
                                                                            Manifest.permission.POST_NOTIFICATIONS)) {
                        Placement.PLACEMENT_NOTIFICATION_SETTINGS
                    } else {
                        Placement.PLACEMENT_NOTIFICATION_PROMPT
                    }
                } else {
                    // The permission is already granted
                    null
                }
            }

            PermissionKind.LOCATION -> {
                // Only fine location is checked, so a grant of coarse location alone still counts
                // as not granted.
                val permissionCheck = ContextCompat.checkSelfPermission(request.activity,
                                                                        Manifest.permission.ACCESS_FINE_LOCATION)
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(request.activity,
                                                                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Placement.PLACEMENT_LOCATION_SETTINGS
                    } else if (settings.locationPromptDisplayed) {
                        Placement.PLACEMENT_LOCATION_SETTINGS
                    } else {
                        Placement.PLACEMENT_LOCATION_PROMPT
                    }
                } else {
                    // The permission is already granted
                    null
                }
            }
        }

        if (placement != null) {
            interstitialService.showInterstitial(request.requestId,
                                              placement,
                                              request.interstitialIntent,
                                              object : InterstitialCallback {
                // Here request is the InterstitialRequest parameter, which shadows the outer
                // PermissionRequest.
                override fun onFailure(request: InterstitialRequest, e: Throwable) {
                    interstitialService.removeRequest(request.requestId)
                    completeCurrent()
                }

                // A displayed interstitial leaves busy set, so the queue waits for an outside call
                // to completeCurrent.
                override fun onDisplayed(request: InterstitialRequest) {
                    // no-op
                }
            })
        } else {
            // This recurses through processNext, so a run of already-granted requests drains
            // within a single addRequest call.
            completeCurrent()
        }
    }

    private fun processNext() {
        if (busy) return

        val request = queue.peek() ?: return

        busy = true
        handleRequest(request)
    }

    /**
     * Queues the request; it is handled at once when no other request is being handled.
     */
    fun addRequest(request: PermissionRequest) {
        queue.add(request)
        processNext()
    }

    fun completeCurrent() {
        queue.poll()
        busy = false
        processNext()
    }
}
