package tech.jalvalor.core_sdk.ads.native_

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * A simple ad view composite for natives, using
 * @see CrackleNativeAdViewBinder
 *
 * as binder.
 *
 * @property crackleNativeAdViewBinder -> binder instance as view composition structure
 * @property ad                 -> crackle native ad model
 * @property activity           -> parent activity - for building native ssp view instance ->
 * @see SSP.showNativeAd
 */
@SuppressLint("ViewConstructor")
class CrackleNativeAdView(
    crackleNativeAdViewBinder: CrackleNativeAdViewBinder,
    ad: CrackleNativeAd,
    activity: Activity
) : FrameLayout(activity) {

    init {
        // The SSP is picked by the ad's name, and is null while the SSP map holds no value or has
        // no entry for that name.
        val ssp : SSP? = CrackleSdk.sspMap.value?.get(ad.name)

        // The SSP builds the whole ad view from the binder's layout and ids; this frame only hosts
        // it.
        val view : View?  = ssp?.showNativeAd(
            activity, ad, crackleNativeAdViewBinder
        )
        removeAllViews();
        // Without an SSP there is no view, and the frame stays empty.
        view?.let { addView(it) }
    }

}
