/*
 * A Throwable whose message is required and can never be null.
 */
package app.di

class InterstitialException(override val message: String) : Throwable(message)
