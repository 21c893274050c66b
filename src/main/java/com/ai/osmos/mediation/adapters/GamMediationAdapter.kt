package com.ai.osmos.mediation.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.mediation.adapter.AdapterInitParams
import com.ai.osmos.mediation.adapter.BannerLoadParams
import com.ai.osmos.mediation.adapter.BidRecorder
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.ai.osmos.mediation.adapter.OsmosAdapter
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Mediation adapter for Google Ad Manager.
 *
 * Implements [initialize] + [loadBannerAd] + [loadInterstitialAd];
 * the rest of [OsmosAdapter] uses the interface's defaults.
 */
class GamMediationAdapter : OsmosAdapter {

    /** Provider identifier. */
    override val providerKey: String = "GAM"

    /**
     * Volatile because initialize may replace the recorder on one thread while a render reads it
     * on another. Until initialize runs, the no-op default drops every bid.
     */
    @Volatile
    private var bidRecorder: BidRecorder = BidRecorder { _, _, _ -> }

    /**
     * Set by the first initialize call and never reset. It flips before GAM init completes, so a
     * concurrent second call returns without waiting for init.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Initialize the GAM SDK once per adapter instance and suspend
     * until its `OnInitializationCompleteListener` fires. Later calls
     * only update the bid recorder.
     */
    override suspend fun initialize(context: Context, params: AdapterInitParams) {
        // Capture the recorder BEFORE the initialized CAS so a
        // re-call with a fresh recorder still wires it up. The CAS
        // still gates the GAM SDK init itself.
        bidRecorder = params.bidRecorder
        if (!initialized.compareAndSet(false, true)) return

        // Suspends until the listener fires. If this coroutine is cancelled first, the flag stays
        // true and this instance never retries init.
        suspendCancellableCoroutine<Unit> { cont ->
            MobileAds.initialize(context, GamInitCompleteListener(cont))
        }
    }

    // ─── BANNER ─────────────────────────────────────────────────────

    /**
     * Load + render a GAM banner using the typed parameter triplet
     * the SDK invokes us with. Returns null, after firing the error
     * callback, when the config block, `placementId` or `adSizes`
     * is missing; otherwise returns the renderer's result.
     */
    override suspend fun loadBannerAd(
        context: Context,
        loadParams: BannerLoadParams,
        settings: BannerAdSettings,
    ): View? {
        // A null result means the winner payload carries no GAM config block; nothing is requested
        // from GAM then.
        val config = GamConfigMapper.extractConfig(loadParams.winnerPayload)
        if (config == null) {
            settings.errorCallback?.onError(
                "GAM_CONFIG_MISSING",
                "elements.config block missing from winner payload",
                null,
            )
            return null
        }
        // A placementId that is not a String is treated like a missing one, and so is a blank
        // string.
        val placementId = config["placementId"] as? String
        if (placementId.isNullOrBlank()) {
            settings.errorCallback?.onError(
                "GAM_CONFIG_MISSING",
                "placementId missing from GAM config",
                null,
            )
            return null
        }
        // Missing or malformed sizes parse to an empty list.
        val adSizes = GamConfigMapper.parseAdSizes(config["adSizes"])
        if (adSizes.isEmpty()) {
            settings.errorCallback?.onError(
                "GAM_CONFIG_MISSING",
                "adSizes missing or malformed in GAM config (expected array of \"<w>x<h>\")",
                null,
            )
            return null
        }

        // The recorder is read once here, so a later initialize call does not change the recorder
        // used by this render.
        return GamBannerRenderer.render(
            context = context,
            placementId = placementId,
            adSizes = adSizes,
            loadParams = loadParams,
            settings = settings,
            bidRecorder = bidRecorder,
        )
    }

    // ─── INTERSTITIAL ───────────────────────────────────────────────

    /**
     * Load + present a GAM interstitial using the typed parameter
     * triplet the SDK invokes us with. Returns `false`, after firing
     * `GAM_CONFIG_MISSING`, when the config block or `placementId` is
     * missing; otherwise returns the result of
     * `GamInterstitialRenderer.render`.
     */
    override suspend fun loadInterstitialAd(
        activity: Activity,
        loadParams: InterstitialLoadParams,
        settings: InterstitialAdSettings,
    ): Boolean {
        val config = GamConfigMapper.extractConfig(loadParams.winnerPayload)
        if (config == null) {
            settings.errorCallback?.onError(
                "GAM_CONFIG_MISSING",
                "elements.config block missing from winner payload",
                null,
            )
            return false
        }
        // Interstitials take no ad sizes, so only the config block and placementId are checked
        // before loading.
        val placementId = config["placementId"] as? String
        if (placementId.isNullOrBlank()) {
            settings.errorCallback?.onError(
                "GAM_CONFIG_MISSING",
                "placementId missing from GAM config",
                null,
            )
            return false
        }

        return GamInterstitialRenderer.render(
            activity = activity,
            placementId = placementId,
            loadParams = loadParams,
            settings = settings,
            bidRecorder = bidRecorder,
        )
    }

    // Carousel, multi-carousel, PIP, PDA and slider formats use the
    // OsmosAdapter defaults.
}
