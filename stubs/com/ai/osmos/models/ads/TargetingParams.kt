/*
 * Stand-in for the Osmos SDK's targeting model (com.ai.osmos.models.ads), which is not available
 * here.
 */
package com.ai.osmos.models.ads

/** The host's targeting filters by name, each a value or a list of values. */
class TargetingParams(val filters: Map<String, Any>)

class TargetingParamsBuilder private constructor(private val params: TargetingParams) {
    /** Each filter under the key "f.<name>". */
    fun toMap(): Map<String, Any> = params.filters.mapKeys { "f.${it.key}" }

    companion object {
        fun from(params: TargetingParams) = TargetingParamsBuilder(params)
    }
}
