/*
 * Stand-in for the Osmos SDK's ad settings (com.ai.osmos.ads.views.managers), which are not
 * available here: the callbacks the host hands an adapter.
 */
package com.ai.osmos.ads.views.managers

fun interface ErrorCallback {
    fun onError(errorCode: String, errorMessage: String, throwable: Throwable?)
}

class BannerAdSettings(
    val errorCallback: ErrorCallback? = null,
    val onAdImpression: ((Map<String, Any?>) -> Unit)? = null,
    val onAdClicked: ((Map<String, Any?>) -> Unit)? = null,
)

class InterstitialAdSettings(
    val errorCallback: ErrorCallback? = null,
    val onAdShown: (() -> Unit)? = null,
    val onAdDismissed: (() -> Unit)? = null,
    val onAdImpression: ((Map<String, Any?>) -> Unit)? = null,
    val onAdClicked: ((Map<String, Any?>) -> Unit)? = null,
)
