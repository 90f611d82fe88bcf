/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members Contact Cleaner
 * calls. It never has an ad: loadAd reports onAdFailedToLoad on the main looper, isLoaded stays
 * false and show does nothing.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {

    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        onInitializationComplete()
    }

    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
    }
}

class RequestConfiguration(val testDeviceIds: List<String>) {

    class Builder {
        private var testDeviceIds: List<String> = listOf()

        fun setTestDeviceIds(testDeviceIds: List<String>): Builder {
            this.testDeviceIds = testDeviceIds
            return this
        }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest {

    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(error: LoadAdError?) {}
}

class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded = false

    /**
     * Posted, so that a listener set right after this call is the one told.
     */
    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(LoadAdError("No ad")) }
    }

    fun show() {
    }
}
