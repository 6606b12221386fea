/*
 * Receives the outcome of an interstitial request: either it was displayed, or it failed with an
 * error.
 */
package app.di

interface InterstitialCallback {
    fun onDisplayed(request:InterstitialRequest)
    fun onFailure(request:InterstitialRequest, error:Throwable)
}
