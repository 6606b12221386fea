/*
 * Shows an HTML interstitial in a full-screen activity. onCreate reads the intent extras and sets
 * the close button's visibility. It then hands the HTML, pHash, app key and package name to a new
 * InterstitialController, which fills the fragment container through the support fragment manager.
 * That controller decides whether dismissInterstitial may close the activity, and PribeLixManager
 * is released once the activity is finishing.
 */
package com.pribelix.android.sdk.internal.content.interstitial.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import sdk.core.PribeLixManager
import interstitial.InterstitialController

internal class OLInterstitialActivity : FragmentActivity() {

    private var interstitialController: InterstitialController? = null

    /**
     * Filled from getPackageName() in onCreate. Inside this class the field hides the Activity's
     * own packageName property, which is why onCreate calls the getter directly.
     */
    private var packageName: String = ""

    private var appKey: String = ""

    /**
     * Stays empty when the extras lack "pHash" or the activity is recreated, and is then sent as
     * is to trackEvent.
     */
    private var pHash: String = ""

    /**
     * Dismiss interstitial and track close event
     *
     * @param v the current view
     */
    @Suppress("UNUSED_PARAMETER")
    fun dismissInterstitial(v: View) {
        // The activity finishes and the "Close" event is tracked only when the controller allows
        // dismissal. A recreated activity has no controller, so nothing allows it.
        if (interstitialController?.canDismiss() == true) {
            finish()
            PribeLixManager.getInstance().trackEvent("Close", "", pHash)
        }
    }

    //region activity lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        packageName = getPackageName()
        appKey = PribeLixManager.getInstance().appKey

        // getIdentifier looks the resource up by name at runtime and gives 0 when nothing matches.
        val layout = getResourceId(applicationContext, packageName, "layout", "ol_interstitial_activity")
        setContentView(layout)

        // If the activity is being re-initialized after
        // previously being shut down then don't attempt to
        // create a new Interstitial Fragment
        if (savedInstanceState != null) {
            return
        }

        val htmlDocument: String
        var showClose = true
        var isCloseable = true

        val bundle = intent.extras

        if (bundle != null) {
            htmlDocument = bundle.getString("htmlContent") ?: ""
            val closeInterstitialButton = getResourceId(applicationContext, packageName, "id", "dismissInterstitialImage")
            // getBoolean returns false for a missing key, so extras without "showClose" hide the
            // button. With no extras at all, the defaults of true are kept.
            showClose = bundle.getBoolean("showClose")
            isCloseable = bundle.getBoolean("isCloseable")
            if (showClose) {
                findViewById<View>(closeInterstitialButton)?.visibility = View.VISIBLE
            } else {
                findViewById<View>(closeInterstitialButton)?.visibility = View.INVISIBLE
            }
            pHash = bundle.getString("pHash") ?: ""
        } else {
            htmlDocument = ""
        }

        interstitialController = InterstitialController()
        interstitialController!!.setShowClose(showClose)

        val ftContainer = findViewById<View>(getResourceId(applicationContext, packageName, "id", "fragment_container")) as ViewGroup
        interstitialController!!.show(applicationContext, layoutInflater, ftContainer, htmlDocument, pHash, supportFragmentManager, appKey, packageName, isCloseable)

    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            // The isFinishing check skips the release when the activity is destroyed only to be
            // recreated, as on a rotation.
            PribeLixManager.getInstance().release()
        }
    }

    public override fun onResume() {
        super.onResume()
        val closeInterstitialButton = getResourceId(applicationContext, packageName, "id", "dismissInterstitialImage")
        // onResume runs after onCreate, so this replaces the visibility chosen from "showClose"
        // each time the activity resumes.
        findViewById<View>(closeInterstitialButton)?.visibility = View.INVISIBLE
    }

    companion object {

        fun getResourceId(context: Context, packageName: String?, type: String?, name: String?): Int {
            return context.resources.getIdentifier(name, type, packageName)
        }
    }
}
