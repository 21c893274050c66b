/*
 * Finishes a suspended interstitial load. On success it attaches the paid-event and full-screen
 * listeners and shows the ad. On failure it reports an error. Either way it resumes the
 * continuation with whether show was dispatched.
 */
package com.ai.osmos.mediation.adapters

import android.app.Activity
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.mediation.adapter.BidRecorder
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.ai.osmos.mediation.adapter.MediationMetricsRecorder
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GamInterstitialLoadCallback(
    private val loadParams: InterstitialLoadParams,
    private val startedAt: Long,
    private val activity: Activity,
    private val settings: InterstitialAdSettings,
    private val cont: CancellableContinuation<Boolean>,
    private val bidRecorder: BidRecorder,
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        // Load time is measured from startedAt, which is captured when the load was requested.
        MediationMetricsRecorder.recordLoad(loadParams.metrics, startedAt, false)
        // Both listeners are set before show(), so no paid, impression or show event can fire
        // unobserved.
        ad.onPaidEventListener = GamPaidEventListener(bidRecorder, loadParams)
        ad.fullScreenContentCallback = GamFullScreenCallback(settings, loadParams, ad)
        // The activity may have finished or been destroyed during the asynchronous load.
        val canShow = !activity.isFinishing && !activity.isDestroyed
        if (canShow) {
            ad.show(activity)
            // true means show was only dispatched. Later show failures arrive through
            // GamFullScreenCallback, not through this result.
            if (cont.isActive) cont.resume(true)
        } else {
            // The activity went away while the ad was loading. The ad is
            // never shown, so its lifecycle callbacks never fire; report
            // through the error callback instead.
            settings.errorCallback?.onError(
                "GAM_SHOW_SKIPPED",
                "Activity no longer valid when ad finished loading",
                null,
            )
            if (cont.isActive) cont.resume(false)
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        settings.errorCallback?.onError(
            "GAM_LOAD_FAILED",
            "code=${error.code} msg=${error.message} domain=${error.domain}",
            null,
        )
        // The isActive guard keeps a cancelled caller from being resumed, and stops a second
        // resume from throwing.
        if (cont.isActive) cont.resume(false)
    }

}
