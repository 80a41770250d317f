/*
 * Sets the contract that each ad-network adapter implements, keyed by its name. Load methods for
 * banner, unified, interstitial and rewarded ads are required. Their show methods take the loaded
 * ad as an untyped object and a loadAd callback. Native, rewarded-interstitial and app-open
 * support is optional: each flag defaults to false and its methods do nothing unless overridden.
 */
package tech.jalvalor.core_sdk.ssp

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

interface SSP {
    val name: String
    fun init(context: Context) {}
    val isNativeAdSupported: Boolean
        get() = false

    fun loadNativeAd(
        activity: Activity,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener
    ) {
    }

    fun showNativeAd(
        activity: Activity,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): View {
        // By default an empty View is returned, so callers still get a non-null view when native
        // ads are not supported.
        return View(activity)
    }

    fun destroyNativeAd(ad: CrackleNativeAd) {}
    fun loadBannerAd(
        activity: Activity,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener
    )
    fun loadUnifiedAd(
        activity: Activity,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener
    )

    fun loadInterstitialAd(
        activity: Activity,
        adUnitId: String,
        crackleAdListener: CrackleAdListener
    )

    fun destroyBannerAd(viewGroup: ViewGroup) {
    }

    /**
     * The ad arrives as Any, so each adapter has to cast it to its own network's type; loadAd is a
     * callback the adapter can invoke.
     */
    fun showInterstitialAd(activity: Activity, ad: Any, loadAd: () -> Unit)

    fun loadRewardedAd(
        activity: Activity,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener
    )

    fun showRewardedAd(
        activity: Activity,
        ad: Any,
        loadAd: () -> Unit,
        crackleUserRewardListener: CrackleUserRewardListener
    )

    /**
     * Check this flag before calling the rewarded-interstitial methods, whose defaults do nothing.
     */
    val isRewardedInterstitialSupported: Boolean
        get() = false

    fun loadRewardedInterstitialAd(
        activity: Activity,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener
    ) {
    }

    fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        loadAd: () -> Unit,
        crackleUserRewardListener: CrackleUserRewardListener
    ) {
    }

    val isAppOpenSupported: Boolean
        get() = false

    fun loadAppOpenAd(context: Context, adUnitId: String, crackleAdListener: CrackleAdListener) {
    }

    fun showAppOpenAd(activity: Activity, ad: Any, loadAd: () -> Unit) {}
}
