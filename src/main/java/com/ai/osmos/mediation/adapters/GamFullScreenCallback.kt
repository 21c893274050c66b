/*
 * Forwards the lifecycle events of one loaded Ad Manager interstitial to the host's optional
 * lambdas in settings. An impression also records a metric. Each event does nothing for the host
 * when its lambda is null.
 */
package com.ai.osmos.mediation.adapters

import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.ai.osmos.mediation.adapter.MediationMetricsRecorder
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd

internal class GamFullScreenCallback(
    private val settings: InterstitialAdSettings,
    private val loadParams: InterstitialLoadParams,
    private val ad: AdManagerInterstitialAd,
) : FullScreenContentCallback() {
    override fun onAdShowedFullScreenContent() {
        settings.onAdShown?.invoke()
    }

    override fun onAdDismissedFullScreenContent() {
        settings.onAdDismissed?.invoke()
    }

    override fun onAdImpression() {
        // The metric is tagged with this ad's response id. It is recorded before the host lambda,
        // so it is logged even when onAdImpression is null.
        MediationMetricsRecorder.recordImpression(
            loadParams.metrics,
            ad.responseInfo.responseId,
        )
        settings.onAdImpression?.invoke(GamInterstitialRenderer.buildMetadata(loadParams))
    }

    override fun onAdClicked() {
        settings.onAdClicked?.invoke(GamInterstitialRenderer.buildMetadata(loadParams))
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        // Show failures reach the host only as "GAM_SHOW_FAILED", with code, message and domain
        // packed into one string.
        settings.errorCallback?.onError(
            "GAM_SHOW_FAILED",
            "code=${error.code} msg=${error.message} domain=${error.domain}",
            null,
        )
    }

}
