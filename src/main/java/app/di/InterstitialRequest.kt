/*
 * Holds one interstitial request, with its placement, launch intent and result callback. Two
 * requests are equal only when all four fields match.
 */
package app.di

import android.content.Intent
import placement.Placement
import java.io.Serializable

class InterstitialRequest(
    val requestId: Long,
    val placement: Placement,
    val interstitialIntent: Intent,
    val callback: InterstitialCallback,
): Serializable{
    /**
     * Two requests with the same id are still unequal if any other field differs, including the
     * callback.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InterstitialRequest) return false
        if (requestId != other.requestId) return false
        if (placement != other.placement) return false
        if (interstitialIntent != other.interstitialIntent) return false
        if (callback != other.callback) return false
        return true
    }

    /**
     * Hashes the same four fields that equals compares, using the multiplier 31, so equal requests
     * always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = requestId.hashCode()
        result = 31 * result + placement.hashCode()
        result = 31 * result + interstitialIntent.hashCode()
        result = 31 * result + callback.hashCode()
        return result
    }

    override fun toString(): String {
        return "InterstitialRequest(id=$requestId, placement=$placement, interstitialIntent=$interstitialIntent, callback=$callback)"
    }
}
