/*
 * Drives GamMediationAdapter through the OsmosAdapter interface against the stubbed Mobile Ads
 * SDK, whose loads answer at once, so the listeners the adapter sets on a banner view can be read
 * back and fired by hand. Each test records host callbacks into one events list and checks it in
 * order. Error callbacks add "CODE message" strings, and impression and click callbacks add pairs
 * of a tag and the metadata map. Paid events are checked against the eCPM values the BidRecorder
 * receives.
 */
package com.ai.osmos.mediation.adapters

import android.app.Activity
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.ErrorCallback
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.mediation.adapter.AdapterInitParams
import com.ai.osmos.mediation.adapter.BannerLoadParams
import com.ai.osmos.mediation.adapter.BidRecorder
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.ai.osmos.mediation.adapter.OsmosAdapter
import com.ai.osmos.models.ads.TargetingParams
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdValue.PrecisionType
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamMediationAdapterTest {

    private val adapter: OsmosAdapter = GamMediationAdapter()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * JUnit builds a new instance for each test, so this list and the adapter start fresh every
     * time.
     */
    private val events = mutableListOf<Any>()
    private val errors = ErrorCallback { code, message, _ -> events += "$code $message" }
    private val bannerSettings = BannerAdSettings(errors, { events += "impression" to it }, { events += "click" to it })
    private val interstitialSettings = InterstitialAdSettings(
        errors,
        { events += "shown" },
        { events += "dismissed" },
        { events += "impression" to it },
        { events += "click" to it },
    )

    /**
     * A null config gives an elements map with no config key; for example, payload(null) is
     * {uclid=u-1, elements={}}.
     */
    private fun payload(config: Map<String, Any?>?) =
        mapOf("uclid" to "u-1", "elements" to config?.let { mapOf("config" to it) }.orEmpty())

    private fun gam(placementId: String = "/6499/example/banner", vararg sizes: String) =
        payload(mapOf("placementId" to placementId, "adSizes" to sizes.toList()))

    private fun banner(payload: Map<String, Any?>, targeting: Map<String, Any> = emptyMap()) =
        BannerLoadParams("home_banner", "home", payload, TargetingParams(targeting))

    private fun interstitial(payload: Map<String, Any?>) = InterstitialLoadParams("home_inter", "home", payload)

    /**
     * Takes the text before the first space of every String event. The shown and dismissed markers
     * are Strings too, so this is only used where none were recorded.
     */
    private fun errorCodes() = events.filterIsInstance<String>().map { it.substringBefore(" ") }

    @Test
    fun initializeSwapsTheBidRecorderOnALaterCall() = runBlocking {
        assertEquals("GAM", adapter.providerKey)
        val first = mutableListOf<Triple<String, String, Double>>()
        val second = mutableListOf<Triple<String, String, Double>>()
        // The second call must replace the first recorder, so the paid event below reaches only
        // second.
        adapter.initialize(activity, AdapterInitParams { a, p, e -> first += Triple(a, p, e) })
        adapter.initialize(activity, AdapterInitParams { a, p, e -> second += Triple(a, p, e) })

        val view = adapter.loadBannerAd(activity, banner(gam(sizes = arrayOf("320x50"))), bannerSettings)
        (view as AdManagerAdView).onPaidEventListener!!.onPaidEvent(AdValue(PrecisionType.PRECISE, "USD", 2_500_000))

        assertEquals(emptyList<Any>(), first)
        assertEquals(listOf(Triple("home_banner", "GAM", 2500.0)), second)
    }

    @Test
    fun bannerLoadsWithTargetingAndReportsEvents() = runBlocking {
        val bids = mutableListOf<Double>()
        adapter.initialize(activity, AdapterInitParams { _, _, ecpm -> bids += ecpm })
        val targeting = mapOf("tag" to listOf("a", "b"), "brand" to "acme")
        // "320by50" is not in WxH form and is expected to be dropped, leaving the single 320x50
        // size.
        val params = banner(gam("/6499/example/banner", "320x50", "320by50"), targeting)

        val view = adapter.loadBannerAd(activity, params, bannerSettings) as AdManagerAdView

        assertEquals("/6499/example/banner", view.adUnitId)
        assertEquals(listOf(320 to 50), view.adSizes.map { it.width to it.height })
        // A list value is kept as it is, a single value becomes a one-element list, and keys stay
        // as given.
        assertEquals(mapOf("tag" to listOf("a", "b"), "brand" to listOf("acme")), view.request!!.customTargeting)
        assertNotNull(params.metrics.loadLatencyMs)
        // The load is recorded before any impression, so loadedAfterImpression is false and the
        // latency is set.
        assertEquals(false, params.metrics.loadedAfterImpression)

        view.adListener!!.onAdImpression()
        view.adListener!!.onAdClicked()
        // An ESTIMATED value is expected to record no bid, which the empty bids check below
        // confirms.
        view.onPaidEventListener!!.onPaidEvent(AdValue(PrecisionType.ESTIMATED, "USD", 1_000_000))

        val metadata = mapOf("provider" to "GAM", "au" to "home_banner", "pt" to "home", "uclid" to "u-1")
        assertEquals(view.responseInfo!!.responseId, params.metrics.impressionResponseId)
        assertEquals(listOf("impression" to metadata, "click" to metadata), events)
        assertEquals(emptyList<Double>(), bids)
    }

    @Test
    fun bannerReportsMissingConfigAndLoadFailures() = runBlocking {
        // Each payload lacks a usable config: one has no config at all, one a blank placementId,
        // and one only sizes that fail parsing. Each is expected to give null and
        // GAM_CONFIG_MISSING.
        for (payload in listOf(payload(null), gam("  ", "320x50"), gam(sizes = arrayOf("0x50", "big")))) {
            assertNull(adapter.loadBannerAd(activity, banner(payload), bannerSettings))
        }
        // The config is valid, but the stub fails any ad unit that does not start with a slash,
        // with code 1, so this gives GAM_LOAD_FAILED.
        assertNull(adapter.loadBannerAd(activity, banner(gam("banner-home", "320x50")), bannerSettings))

        assertEquals(List(3) { "GAM_CONFIG_MISSING" } + "GAM_LOAD_FAILED", errorCodes())
        assertTrue(events.last() as String, (events.last() as String).matches(Regex(
            "GAM_LOAD_FAILED code=1 msg=.*banner-home.* domain=com.google.android.gms.ads",
        )))
    }

    @Test
    fun interstitialShowsOnlyWhenLoadedIntoALiveActivity() = runBlocking {
        // The stub loads and shows synchronously, so both the true result and the shown event are
        // in place when the call returns.
        assertTrue(adapter.loadInterstitialAd(activity, interstitial(gam()), interstitialSettings))
        assertEquals(listOf<Any>("shown"), events)
        events.clear()

        assertFalse(adapter.loadInterstitialAd(activity, interstitial(gam("banner-home")), interstitialSettings))
        assertFalse(adapter.loadInterstitialAd(activity, interstitial(payload(mapOf())), interstitialSettings))
        // A finished activity still loads, but the show is skipped, giving false and
        // GAM_SHOW_SKIPPED with no shown event; the size check of three confirms that nothing else
        // was added.
        activity.finish()
        assertFalse(adapter.loadInterstitialAd(activity, interstitial(gam()), interstitialSettings))

        assertEquals(listOf("GAM_LOAD_FAILED", "GAM_CONFIG_MISSING", "GAM_SHOW_SKIPPED"), errorCodes())
        assertEquals(3, events.size)
    }

    @Test
    fun interstitialEventsReachTheSettingsAndBidRecorder() {
        val params = interstitial(gam())
        var loaded: AdManagerInterstitialAd? = null
        AdManagerInterstitialAd.load(
            activity,
            "/6499/example/interstitial",
            AdManagerAdRequest.Builder().build(),
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                    loaded = ad
                }
            },
        )
        // The stub calls onAdLoaded before load returns, so loaded is already set here.
        val ad = loaded!!
        val callback = GamFullScreenCallback(interstitialSettings, params, ad)

        callback.onAdImpression()
        callback.onAdClicked()
        callback.onAdDismissedFullScreenContent()
        callback.onAdFailedToShowFullScreenContent(AdError(3, "no fill", "gam"))

        val metadata = mapOf("provider" to "GAM", "au" to "home_inter", "pt" to "home", "uclid" to "u-1")
        assertEquals(ad.responseInfo.responseId, params.metrics.impressionResponseId)
        assertEquals(
            listOf(
                "impression" to metadata,
                "click" to metadata,
                "dismissed",
                "GAM_SHOW_FAILED code=3 msg=no fill domain=gam",
            ),
            events,
        )

        val bids = mutableListOf<Double>()
        val listener = GamPaidEventListener(BidRecorder { _, _, ecpm -> bids += ecpm }, params)
        for ((index, precision) in PrecisionType.values().withIndex()) {
            // Values run from 1M to 4M micros over UNKNOWN, ESTIMATED, PUBLISHER_PROVIDED and
            // PRECISE. Only the last two are expected to be recorded, as 3,000,000 / 1,000 =
            // 3000.0 and 4,000,000 / 1,000 = 4000.0.
            listener.onPaidEvent(AdValue(precision, "USD", (index + 1) * 1_000_000L))
        }
        assertEquals(listOf(3000.0, 4000.0), bids)
    }
}
