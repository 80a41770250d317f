package tech.jalvalor.core_sdk.ads.nativeads

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ssp.SSP

@SuppressLint("ViewConstructor")
class CrackleNativeAdView(
    crackleNativeAdViewBinder: CrackleNativeAdViewBinder,
    ad: CrackleNativeAd,
    activity: Activity
) : FrameLayout(activity) {

    init {
        // A missing map or unknown name leaves ssp null, so showNativeAd is skipped.
        val ssp: SSP? = CrackleSdk.sspMap.value?.get(ad.name)
        val view = ssp?.showNativeAd(activity, ad, crackleNativeAdViewBinder)
        // Clears any children so the rendered ad is the only child; without one the frame stays
        // empty.
        removeAllViews()
        view?.let { addView(it) }
    }
}
