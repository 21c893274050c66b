/*
 * Turns each paid event into a CPM bid record for the ad unit under provider "GAM". Only precise
 * or publisher-provided values are recorded.
 */
package com.ai.osmos.mediation.adapters

import com.ai.osmos.mediation.adapter.BidRecorder
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener

internal class GamPaidEventListener(
    private val bidRecorder: BidRecorder,
    private val loadParams: InterstitialLoadParams,
) : OnPaidEventListener {
    override fun onPaidEvent(adValue: AdValue) {
        // Micros become currency units, then a per-thousand price. For example, 2_500 micros gives
        // 0.0025 × 1000 = 2.5.
        val cpm = adValue.valueMicros / 1_000_000.0 * 1_000
        // Estimated and unknown precision values are dropped.
        when (adValue.precisionType) {
            AdValue.PrecisionType.PRECISE,
            AdValue.PrecisionType.PUBLISHER_PROVIDED ->
                bidRecorder.record(
                    loadParams.adUnit,
                    "GAM",
                    cpm,
                )
            else -> Unit
        }
    }

}
