package tech.jalvalor.core_sdk.ads.native_

/**
 * model class for native ad objects
 *
 * @property ad                 -> ssp ad object
 * @property name               -> ssp name
 */
data class CrackleNativeAd(
    val ad: Any,
    val name: String,
    val adLoader: Any? = null,
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val starRating: Double? = null,
    val store: String? = null,
    val advertiser: String? = null,
    val icon: Any? = null,
    val media: Any? = null
)
