/*
 * Checks that parseAdSizes keeps only trimmed WxH strings with positive sides and a width of at
 * most 5000, skips every other value, and gives nothing for a non-list argument.
 */
package com.ai.osmos.mediation.adapters

import org.junit.Assert.assertEquals
import org.junit.Test

class GamConfigMapperTest {

    @Test
    fun parseAdSizesKeepsOnlyWellFormedSizesInRange() {
        val sizes = GamConfigMapper.parseAdSizes(
            listOf(" 300 x 250 ", "5000x1", "0x50", "5001x50", "axb", "1x2x3", "728", null, 320),
        )
        assertEquals(listOf(300 to 250, 5000 to 1), sizes.map { it.width to it.height })
        assertEquals(0, GamConfigMapper.parseAdSizes("300x250").size)
    }
}
