/*
 * Feeds one JSON payload through a GamMediationAdapter and prints what comes back. The payload's
 * objects are turned into plain Kotlin maps and lists, wrapped in the load parameter types, and
 * passed with printing callbacks to initialize, loadBannerAd and loadInterstitialAd, in that
 * order. Initialization comes first so that the printing BidRecorder is in place before either
 * load. Results and callbacks go only to standard output.
 */
package com.ai.osmos.example

import android.app.Activity
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.ErrorCallback
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.mediation.adapter.AdapterInitParams
import com.ai.osmos.mediation.adapter.BannerLoadParams
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.ai.osmos.mediation.adapter.OsmosAdapter
import com.ai.osmos.mediation.adapters.GamMediationAdapter
import com.ai.osmos.models.ads.TargetingParams
import com.google.android.gms.ads.admanager.AdManagerAdView
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Example host: does the Osmos SDK's part for the GAM adapter, under Robolectric. It creates the
 * adapter, initializes it, loads a banner and an interstitial from the payload named by
 * `-Dpayload` (by default `example/payload.json`) and prints what comes back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class GamAdapterExample {

    @Test
    @Suppress("UNCHECKED_CAST")
    fun run(): Unit = runBlocking {
        // The file must hold a JSON object with keys adUnit, pageType, winnerPayload and
        // targeting. getString and getJSONObject throw JSONException when a key is missing, and
        // getJSONObject also throws when the value is not an object.
        val payload = JSONObject(File(System.getProperty("payload", "example/payload.json")).readText())
        val adUnit = payload.getString("adUnit")
        val pageType = payload.getString("pageType")
        // JSON nulls pass through as the JSONObject.NULL marker, not Kotlin null, because plain
        // leaves non-container values as they are.
        val winnerPayload = plain(payload.getJSONObject("winnerPayload")) as Map<String, Any?>
        val targeting = TargetingParams(plain(payload.getJSONObject("targeting")) as Map<String, Any>)
        // setup() takes the activity through create, start and resume, so it is live when the
        // interstitial is shown.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val onError = ErrorCallback { code, message, _ -> println("error: $code $message") }
        val onImpression = { metadata: Map<String, Any?> -> println("impression: $metadata") }
        val onClicked = { metadata: Map<String, Any?> -> println("clicked: $metadata") }

        val adapter: OsmosAdapter = GamMediationAdapter()
        println("provider: ${adapter.providerKey}")
        adapter.initialize(
            activity,
            AdapterInitParams { unit, provider, ecpmUsd -> println("bid: $unit $provider $ecpmUsd") },
        )
        println("initialized")

        val banner = adapter.loadBannerAd(
            activity,
            BannerLoadParams(adUnit, pageType, winnerPayload, targeting),
            BannerAdSettings(onError, onImpression, onClicked),
        )
        // A failed banner load gives null, which prints as null, and any view that is not an
        // AdManagerAdView is printed whole.
        println("banner: ${(banner as? AdManagerAdView)?.adUnitId ?: banner}")

        val shown = adapter.loadInterstitialAd(
            activity,
            InterstitialLoadParams(adUnit, pageType, winnerPayload, targeting),
            InterstitialAdSettings(onError, { println("shown") }, { println("dismissed") }, onImpression, onClicked),
        )
        println("interstitial: $shown")
    }

    /** The JSON as the plain maps, lists and values the adapter takes. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }
}
