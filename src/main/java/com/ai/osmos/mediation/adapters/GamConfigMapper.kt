/*
 * Reads GAM settings from a mediation winner payload and turns size strings into AdSize values.
 * extractConfig returns null if elements or config is missing or is not a map. parseAdSizes keeps
 * only well-formed entries and drops the rest without reporting them.
 */
package com.ai.osmos.mediation.adapters

import com.google.android.gms.ads.AdSize

internal object GamConfigMapper {

    private const val MAX_AD_DIMENSION = 5000

    fun extractConfig(winnerPayload: Map<String, Any?>): Map<String, Any?>? {
        val elements = winnerPayload["elements"] as? Map<String, Any?> ?: return null
        return elements["config"] as? Map<String, Any?>
    }

    fun parseAdSizes(raw: Any?): List<AdSize> {
        val list = raw as? List<*> ?: return emptyList()
        return list.mapNotNull { parseAdSize(it as? String) }
    }

    // Parses sizes written as "WIDTHxHEIGHT"
    private fun parseAdSize(raw: String?): AdSize? {
        if (raw.isNullOrBlank()) return null
        // The split uses only a lowercase x, so "320X50" yields one part and is rejected.
        val parts = raw.split("x")
        if (parts.size != 2) return null
        val w = parts[0].trim().toIntOrNull() ?: return null
        val h = parts[1].trim().toIntOrNull() ?: return null
        // Each side must be from 1 to 5000, so "0x50" and "6000x50" are dropped.
        if (w <= 0 || h <= 0 || w > MAX_AD_DIMENSION || h > MAX_AD_DIMENSION) return null
        return AdSize(w, h)
    }
}
