/*
 * Receives either a parsed InterstitialMessage or the error that stopped one from being produced.
 */
package app.di

interface MessageCallback {
    fun onSuccess(message:InterstitialMessage)
    fun onFailure(throwable: Throwable)
}
