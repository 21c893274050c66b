/*
 * Stand-in for the Osmos SDK's mediation host API (com.ai.osmos.mediation.adapter), which is not
 * available here: only the members the GAM adapter uses.
 */
package com.ai.osmos.mediation.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.models.ads.TargetingParams

/** A mediation provider the SDK loads as a plug-in and calls for each ad format. */
interface OsmosAdapter {
    val providerKey: String

    suspend fun initialize(context: Context, params: AdapterInitParams)

    suspend fun loadBannerAd(
        context: Context,
        loadParams: BannerLoadParams,
        settings: BannerAdSettings,
    ): View?

    suspend fun loadInterstitialAd(
        activity: Activity,
        loadParams: InterstitialLoadParams,
        settings: InterstitialAdSettings,
    ): Boolean
}

/** Receives the bids (eCPM in USD) a provider reports for an ad unit. */
fun interface BidRecorder {
    fun record(adUnit: String, provider: String, ecpmUsd: Double)
}

class AdapterInitParams(val bidRecorder: BidRecorder)

/** What the SDK records about one mediated load. */
class MediationMetrics {
    var loadLatencyMs: Long? = null
    var loadedAfterImpression: Boolean? = null
    var impressionResponseId: String? = null
}

class BannerLoadParams(
    val adUnit: String,
    val pageType: String,
    val winnerPayload: Map<String, Any?>,
    val targetingParams: TargetingParams = TargetingParams(emptyMap()),
    val metrics: MediationMetrics = MediationMetrics(),
)

class InterstitialLoadParams(
    val adUnit: String,
    val pageType: String,
    val winnerPayload: Map<String, Any?>,
    val targetingParams: TargetingParams = TargetingParams(emptyMap()),
    val metrics: MediationMetrics = MediationMetrics(),
)

object MediationMetricsRecorder {
    fun recordLoad(metrics: MediationMetrics, startedAt: Long, firstImpressionFired: Boolean) {
        metrics.loadLatencyMs = System.currentTimeMillis() - startedAt
        metrics.loadedAfterImpression = firstImpressionFired
    }

    fun recordImpression(metrics: MediationMetrics, responseId: String?) {
        metrics.impressionResponseId = responseId
    }
}
