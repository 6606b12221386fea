/*
 * Parses an interstitial payload from JSON when the object is built. The URL-decoded message
 * content holds a nested JSON object, and that object's html field is decoded again. Marker
 * strings in the html then fix the display flags, which stay read-only from outside.
 */
package app.di

import android.net.Uri
import org.json.JSONObject

class InterstitialMessage(json: JSONObject) {

    val messageContent: String = Uri.decode(json.getString("messagecontent"))

    /**
     * messageContent must itself be JSON text; if it has no html key, getString throws and
     * construction fails.
     */
    val html: String = Uri.decode(JSONObject(messageContent).getString("html"))

    val pageHash: String = json.getString("phash")

    var closeOverride: Boolean? = null
        get() = field
        private set

    var isIgnoreInterstitial = false
        get() = field
        private set

    var isDisplayable = true
        get() = field
        private set

    /**
     * This block runs after html is assigned because property initializers run in declaration
     * order; a block placed before html would see it null.
     */
    init {
        parseModalFlags()
        readIgnoreInterstitial()
    }

    private fun readIgnoreInterstitial() {
        isIgnoreInterstitial = html.contains("ol-ignore-interstitial")
    }

    private fun parseModalFlags() {

        val hasOlModal = html.contains("ol-modal")
        val hasOlClose = html.contains("ol-close")

        // With ol-modal but no ol-close, the message is not displayable and closeOverride stays
        // null. Both markers give true, and every other case gives false.
        if (hasOlClose.not() and hasOlModal) {
            isDisplayable = false
        } else {
            if (hasOlModal and hasOlClose) {
                closeOverride = true
            } else if (hasOlModal.not() and hasOlClose) {
                closeOverride = false
            } else if (hasOlModal.not() and hasOlClose.not()) {
                closeOverride = false
            }
        }
    }
}
