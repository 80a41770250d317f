/*
 * Serializable ad unit cache model; the defaults let decoding succeed when gamFlag, adUnitInfo or
 * ttlExpiry are missing.
 */
package tech.jalvalor.core_sdk.core.data.cache.model

import kotlinx.serialization.Serializable
import tech.jalvalor.core_sdk.AdFormat

@Serializable
internal data class AdUnits(
    val gamFlag: Boolean = true,
    val adUnitInfo: List<AdUnitInfo> = emptyList(),
    val ttlExpiry: Long = 0
) {
    /**
     * Entry that links one format and name to its gamAdUnitId and maxAdUnitId.
     */
    @Serializable
    data class AdUnitInfo(
        val adFormat: AdFormat,
        val adUnitName: String,
        val gamAdUnitId: String,
        val maxAdUnitId: String,
    )
}
