/*
 * Holds one loaded native ad and the assets it offers for display. CrackleNativeAdView uses name
 * as the key into CrackleSdk.sspMap to choose which SSP renders it.
 */
package tech.jalvalor.core_sdk.ads.nativeads

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

/**
 * All fields but ad and name default to null, so callers set only the assets they have. ad and
 * adLoader are typed Any and need casting before use.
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
    val iconUri: Uri? = null,
    val iconDrawable: Drawable? = null,
    val mainImageUri: Uri? = null,
    val mainImageDrawable: Drawable? = null,
    val media: View? = null,
    val isVideoContent: Boolean? = null
)
