package tech.jalvalor.stubs

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.AdsErrorList
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * STAND-IN for the ad networks behind [SSP] (ad services, which are not rebuilt here). It is compiled
 * for the tests and the example only, never into the SDK.
 *
 * One network per instance, keyed by [name] ("gam", "max", ...), supporting every format. Loading
 * makes a plain ad for the unit id (a view that shows the id for banners and unified ads, a
 * [CrackleNativeAd] for natives, a [FullScreenAd] for full-screen formats), puts it in the SDK's
 * cache with [AdCacheManager.addToCache] and tells the listener; a unit id in [noFill] fails with
 * "No Fill" instead. Showing a full-screen ad calls onAdDisplayed, hands a [CrackleReward] to the
 * reward listener of the rewarded formats, then calls onAdDismissed and the loadAd callback. It works
 * on the main thread, as ad networks do.
 *
 * @param refreshRate Minutes that a cached ad lives.
 */
open class StubSsp(override val name: String, private val refreshRate: Int = 30) : SSP {

    /** Unit ids that this network answers with no fill. */
    val noFill = mutableSetOf<String>()

    var initialized = false
        private set

    override val isNativeAdSupported = true
    override val isRewardedInterstitialSupported = true
    override val isAppOpenSupported = true

    /** A loaded full-screen ad: the listener that hears how it is shown. */
    class FullScreenAd(val listener: CrackleAdListener)

    override fun init(context: Context) {
        initialized = true
    }

    override fun loadBannerAd(
        activity: Activity,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener
    ) = load(adUnitId, adFormat[0], crackleAdViewAdListener::onAdLoaded, crackleAdViewAdListener::onAdFailedToLoad) {
        TextView(activity).apply { text = adUnitId }
    }

    override fun loadUnifiedAd(
        activity: Activity,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener
    ) = loadBannerAd(activity, adUnitId, adFormat, crackleAdViewAdListener)

    override fun loadNativeAd(
        activity: Activity,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener
    ) = load(adUnitId, AdFormat.NATIVE, crackleAdViewAdListener::onAdLoaded, crackleAdViewAdListener::onAdFailedToLoad) {
        CrackleNativeAd(
            ad = adUnitId,
            name = name,
            headline = "Ad of $adUnitId",
            body = "Served by $name",
            callToAction = "Open"
        )
    }

    override fun showNativeAd(
        activity: Activity,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): View {
        val view = LayoutInflater.from(activity).inflate(crackleNativeAdViewBinder.layoutResourceId, null)
        fun fill(id: Int, text: String?) {
            if (id != -1) view.findViewById<TextView>(id)?.text = text
        }
        fill(crackleNativeAdViewBinder.headlineTextViewId, ad.headline)
        fill(crackleNativeAdViewBinder.bodyTextViewId, ad.body)
        fill(crackleNativeAdViewBinder.advertiserTextViewId, ad.advertiser)
        fill(crackleNativeAdViewBinder.callToActionButtonId, ad.callToAction)
        return view
    }

    override fun destroyBannerAd(viewGroup: ViewGroup) = viewGroup.removeAllViews()

    override fun loadInterstitialAd(activity: Activity, adUnitId: String, crackleAdListener: CrackleAdListener) =
        loadFullScreen(adUnitId, AdFormat.INTERSTITIAL, crackleAdListener)

    override fun loadRewardedAd(
        activity: Activity,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener
    ) = loadFullScreen(adUnitId, AdFormat.REWARDED, crackleAdListener)

    override fun loadRewardedInterstitialAd(
        activity: Activity,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener
    ) = loadFullScreen(adUnitId, AdFormat.REWARDED_INTERSTITIAL, crackleAdListener)

    override fun loadAppOpenAd(context: Context, adUnitId: String, crackleAdListener: CrackleAdListener) =
        loadFullScreen(adUnitId, AdFormat.APP_OPEN, crackleAdListener)

    override fun showInterstitialAd(activity: Activity, ad: Any, loadAd: () -> Unit) = show(ad, loadAd, null)

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        loadAd: () -> Unit,
        crackleUserRewardListener: CrackleUserRewardListener
    ) = show(ad, loadAd, crackleUserRewardListener)

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        loadAd: () -> Unit,
        crackleUserRewardListener: CrackleUserRewardListener
    ) = show(ad, loadAd, crackleUserRewardListener)

    override fun showAppOpenAd(activity: Activity, ad: Any, loadAd: () -> Unit) = show(ad, loadAd, null)

    private fun loadFullScreen(adUnitId: String, adFormat: AdFormat, listener: CrackleAdListener) =
        load(adUnitId, adFormat, listener::onAdLoaded, listener::onAdFailedToLoad) { FullScreenAd(listener) }

    private fun load(
        adUnitId: String,
        adFormat: AdFormat,
        onLoaded: () -> Unit,
        onFailed: (AdsError) -> Unit,
        makeAd: () -> Any
    ) = onMain {
        if (adUnitId in noFill) {
            onFailed(AdsError(3, AdsErrorList.errorList.getValue(3)))
        } else {
            AdCacheManager.addToCache(name, adFormat, makeAd(), refreshRate)
            onLoaded()
        }
    }

    private fun show(ad: Any, loadAd: () -> Unit, rewardListener: CrackleUserRewardListener?) = onMain {
        val listener = (ad as FullScreenAd).listener
        listener.onAdDisplayed()
        rewardListener?.onUserRewarded(CrackleReward(10, "coins"))
        listener.onAdDismissed()
        loadAd()
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
