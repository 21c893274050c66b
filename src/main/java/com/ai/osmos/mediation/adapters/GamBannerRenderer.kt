/*
 * Loads one Google Ad Manager banner inside a suspending call and returns the loaded view, or null
 * when loading fails. render builds the AdManagerAdView, attaches a paid-event listener that
 * records revenue as a bid, and attaches an ad listener that resumes the coroutine and forwards
 * impressions and clicks with metadata from buildMetadata. The request's custom targeting comes
 * from buildGamRequest, and cancelling the coroutine destroys the view.
 */
package com.ai.osmos.mediation.adapters

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.mediation.adapter.BannerLoadParams
import com.ai.osmos.mediation.adapter.BidRecorder
import com.ai.osmos.mediation.adapter.MediationMetricsRecorder
import com.ai.osmos.models.ads.TargetingParamsBuilder
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal object GamBannerRenderer {

    suspend fun render(
        context: Context,
        placementId: String,
        adSizes: List<AdSize>,
        loadParams: BannerLoadParams,
        settings: BannerAdSettings,
        bidRecorder: BidRecorder
    ): View? {
        return suspendCancellableCoroutine { cont ->
            val startedAt = System.currentTimeMillis()
            // The listener closures capture this flag and pass it to recordLoad, so it is false
            // there unless an impression has already been handled.
            var firstImpressionFired = false

            val adView = AdManagerAdView(context).apply {
                adUnitId = placementId
                setAdSizes(*adSizes.toTypedArray())
                // Revenue arrives in micros for a single impression, so dividing by 1_000_000 and
                // multiplying by 1_000 gives USD per mille; 2,500 micros is recorded as a bid of
                // 2.5.
                setOnPaidEventListener(OnPaidEventListener { adValue ->
                    val ecpmUsd = adValue.valueMicros / 1_000_000.0 * 1_000
                    // Only exact or publisher-provided revenue values are recorded as bids
                    when (adValue.precisionType) {
                        AdValue.PrecisionType.PRECISE,
                        AdValue.PrecisionType.PUBLISHER_PROVIDED -> {
                            bidRecorder.record(loadParams.adUnit, "GAM", ecpmUsd)
                        }
                        else -> Unit
                    }
                })
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        MediationMetricsRecorder.recordLoad(
                            loadParams.metrics, startedAt, firstImpressionFired
                        )
                        // The isActive check skips resuming a continuation that was cancelled or
                        // already resumed, because resuming it twice would throw.
                        if (cont.isActive) cont.resume(this@apply)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        settings.errorCallback?.onError(
                            "GAM_LOAD_FAILED",
                            "code=${error.code} msg=${error.message} domain=${error.domain}",
                            null
                        )
                        // The failed view is destroyed here because the caller only receives null
                        // and never holds it.
                        this@apply.destroy()
                        if (cont.isActive) cont.resume(null)
                    }

                    override fun onAdImpression() {
                        val responseId = this@apply.responseInfo?.responseId
                        MediationMetricsRecorder.recordImpression(
                            loadParams.metrics, responseId
                        )
                        settings.onAdImpression?.invoke(buildMetadata(loadParams))
                        // Any onAdLoaded that fires after this passes true to recordLoad.
                        firstImpressionFired = true
                    }

                    override fun onAdClicked() {
                        settings.onAdClicked?.invoke(buildMetadata(loadParams))
                    }
                }
            }

            // If the coroutine is cancelled before either load callback runs, the view is
            // destroyed and the later isActive checks stop any resume.
            cont.invokeOnCancellation { adView.destroy() }
            val request = buildGamRequest(loadParams)
            adView.loadAd(request)
        }
    }

    /**
     * This map is passed to the impression and click callbacks; uclid is added only when the
     * winner payload holds a non-null value for it.
     */
    private fun buildMetadata(loadParams: BannerLoadParams): Map<String, Any> {
        val metadata = mutableMapOf<String, Any>(
            "provider" to "GAM",
            "au" to loadParams.adUnit,
            "pt" to loadParams.pageType
        )
        loadParams.winnerPayload["uclid"]?.let { metadata["uclid"] = it }
        return metadata
    }

    private fun buildGamRequest(loadParams: BannerLoadParams): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        val targetingMap = TargetingParamsBuilder.from(loadParams.targetingParams).toMap()
        for ((k, v) in targetingMap) {
            // GAM targeting keys are sent without the "f." prefix
            val gamKey = k.removePrefix("f.")
            // A list value becomes multi-value targeting with each element stringified, and any
            // other value becomes a single string; for example f.cat=[a, b] is sent as key cat
            // with values a and b.
            when (v) {
                is List<*> -> builder.addCustomTargeting(gamKey, v.map { it.toString() })
                else -> builder.addCustomTargeting(gamKey, listOf(v.toString()))
            }
        }
        return builder.build()
    }
}
