package com.ai.osmos.mediation.adapters

import android.app.Activity
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.mediation.adapter.BidRecorder
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.ai.osmos.models.ads.TargetingParamsBuilder
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Thin GAM (`AdManagerInterstitialAd.load(...)`) renderer for the
 * [GamMediationAdapter].
 *
 * Takes the typed [InterstitialLoadParams] and
 * [InterstitialAdSettings] and extracts what it needs:
 *
 *  - `placementId` is resolved by
 *    [GamMediationAdapter.loadInterstitialAd] before dispatching here.
 *  - Targeting comes from `loadParams.targetingParams`.
 *  - Callbacks come from the typed `settings.onAdShown /
 *    onAdDismissed / onAdClicked / onAdImpression` lambdas.
 */
internal object GamInterstitialRenderer {

    /**
     * Build and load a GAM interstitial. Returns `true` from the
     * coroutine load callback once `ad.show(...)` has been dispatched
     * (NOT once the user has dismissed the ad — that's the
     * impression/dismiss callback path); `false` on load failure or if
     * the activity has gone away in the race window.
     */
    suspend fun render(
        activity: Activity,
        placementId: String,
        loadParams: InterstitialLoadParams,
        settings: InterstitialAdSettings,
        bidRecorder: BidRecorder,
    ): Boolean = suspendCancellableCoroutine { cont ->
        val startedAt = System.currentTimeMillis()
        // This call returns at once and the coroutine stays suspended until the load callback
        // resumes it. Cancelling the coroutine does not stop the GAM load; the callback's isActive
        // checks absorb the late result.
        AdManagerInterstitialAd.load(
            activity,
            placementId,
            buildGamRequest(loadParams),
            GamInterstitialLoadCallback(
                loadParams = loadParams,
                startedAt = startedAt,
                activity = activity,
                settings = settings,
                cont = cont,
                bidRecorder = bidRecorder,
            ),
        )
    }

    /**
     * Metadata map the host's `onAdImpression` / `onAdClicked`
     * callbacks receive.
     */
    internal fun buildMetadata(loadParams: InterstitialLoadParams): Map<String, Any?> = buildMap {
        put("provider", "GAM")
        put("au", loadParams.adUnit)
        put("pt", loadParams.pageType)
        // uclid is added only when the winner payload has a non-null value for it. The au and pt
        // keys reach the host exactly as written.
        loadParams.winnerPayload["uclid"]?.let { put("uclid", it) }
    }

    /**
     * Build the GAM AdRequest with custom targeting derived from the
     * typed [com.ai.osmos.models.ads.TargetingParams]. A leading `f.`
     * is stripped from each key; list values become multi-value
     * targeting.
     */
    private fun buildGamRequest(loadParams: InterstitialLoadParams): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        val targetingMap = TargetingParamsBuilder.from(loadParams.targetingParams).toMap()
        for ((key, value) in targetingMap) {
            // Only one leading prefix is removed, so "f.category" becomes "category" and a key
            // without the prefix passes through unchanged.
            val gamKey = key.removePrefix("f.")
            // Every value is sent as a string: a list becomes multi-value targeting, and a null
            // value or null element becomes "null".
            when (value) {
                is List<*> -> builder.addCustomTargeting(
                    gamKey,
                    value.map { it.toString() },
                )
                else -> builder.addCustomTargeting(gamKey, listOf(value.toString()))
            }
        }
        return builder.build()
    }
}
