/*
 * Stand-in for Google's Mobile Ads SDK Ad Manager formats (com.google.android.gms.ads.admanager),
 * which are not available here. A load fills any ad unit ID of GAM's form ("/network/path") with a
 * new response id, and fails any other with GAM's invalid-request code 1.
 */
package com.google.android.gms.ads.admanager

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import java.util.UUID

/** The error a load of [adUnitId] fails with, or null when it is filled. */
private fun loadError(adUnitId: String?): LoadAdError? =
    if (adUnitId?.startsWith("/") == true) null
    else LoadAdError(1, "Invalid ad unit ID: $adUnitId", "com.google.android.gms.ads")

private fun newResponseInfo() = ResponseInfo(UUID.randomUUID().toString())

class AdManagerAdRequest private constructor(val customTargeting: Map<String, List<String>>) {
    class Builder {
        private val customTargeting = linkedMapOf<String, List<String>>()

        fun addCustomTargeting(key: String, values: List<String>) = apply { customTargeting[key] = values }

        fun build() = AdManagerAdRequest(customTargeting.toMap())
    }
}

class AdManagerAdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var adSizes: List<AdSize> = emptyList()
        private set
    var onPaidEventListener: OnPaidEventListener? = null
        private set
    var request: AdManagerAdRequest? = null
        private set
    var responseInfo: ResponseInfo? = null
        private set

    fun setAdSizes(vararg sizes: AdSize) {
        adSizes = sizes.toList()
    }

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    /**
     * Reports the result to adListener before returning, unlike the real AdManagerAdView, which
     * loads in the background and calls the listener later.
     */
    fun loadAd(request: AdManagerAdRequest) {
        this.request = request
        val error = loadError(adUnitId)
        if (error != null) {
            adListener?.onAdFailedToLoad(error)
        } else {
            responseInfo = newResponseInfo()
            adListener?.onAdLoaded()
        }
    }

    fun destroy() {
        adListener = null
    }
}

class AdManagerInterstitialAd private constructor(val responseInfo: ResponseInfo) {
    var onPaidEventListener: OnPaidEventListener? = null
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Ignores the activity and only calls onAdShowedFullScreenContent, whereas the real ad is
     * displayed over the activity.
     */
    fun show(activity: Activity) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
    }

    companion object {
        fun load(
            context: Context,
            adUnitId: String,
            request: AdManagerAdRequest,
            callback: AdManagerInterstitialAdLoadCallback,
        ) {
            val error = loadError(adUnitId)
            if (error != null) {
                callback.onAdFailedToLoad(error)
            } else {
                callback.onAdLoaded(AdManagerInterstitialAd(newResponseInfo()))
            }
        }
    }
}

abstract class AdManagerInterstitialAdLoadCallback {
    open fun onAdLoaded(ad: AdManagerInterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
