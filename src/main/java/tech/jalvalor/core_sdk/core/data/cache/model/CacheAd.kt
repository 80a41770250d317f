/*
 * Pairs an ad object, typed as Any, with its ssp, format and expiryTime.
 */
package tech.jalvalor.core_sdk.core.data.cache.model

import tech.jalvalor.core_sdk.AdFormat

internal data class CacheAd(
    val ssp: String,
    val adFormat: AdFormat,
    val ad: Any,
    val expiryTime: Long
)
