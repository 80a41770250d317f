/*
 * Runs the SDK the way a host app would, and logs every callback. onCreate may set the SDK's
 * base-URL system property from the launching intent, starts initialization, registers two StubSsp
 * networks with AdCacheManager and asks for four formats to be pre-cached. When initialization
 * completes, showAds runs on the UI thread and requests a banner, a native ad and four full-screen
 * formats, each with a logging listener. Full-screen listeners show their ad on its first
 * onAdLoaded, so loading drives showing. Every callback goes through the companion's log, which
 * appends to the shared printed list that RunExample polls for "dismissed" lines.
 */
package tech.jalvalor.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleInitializationCompleteListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.stubs.StubSsp

/**
 * The example app: starts the SDK as an app does, shows one ad of each kind and prints every
 * callback. The ad networks are stand-in SSPs; "max" has no fill for its interstitial unit, so the
 * SDK retries on "gam" and posts the failure to the backend.
 */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Points the SDK at the backend given by whoever started the app (the stand-in here).
        intent.getStringExtra(EXTRA_BACKEND_URL)?.let { System.setProperty(BASE_URL_PROPERTY, it) }

        // showAds runs only from this callback. runOnUiThread runs it at once when already on the
        // UI thread and posts it otherwise, so the view and ad calls inside always happen on the
        // UI thread.
        CrackleSdk.initialize(this, object : CrackleInitializationCompleteListener {
            override fun onInitializationComplete() {
                log("initialization complete")
                runOnUiThread { showAds() }
            }
        })
        val gam = StubSsp("gam")
        // max gives no fill for the unit "max-interstitial", so interstitial attempts that land on
        // max fail. Only gam is also passed to initSsp.
        val max = StubSsp("max").apply { noFill += "max-interstitial" }
        AdCacheManager.initSsp(gam, this)
        AdCacheManager.registerSsp(gam)
        AdCacheManager.registerSsp(max)
        // Asks the SDK to keep one ad cached for each listed format; CachingTest shows that
        // caching waits until an SSP is registered.
        CrackleSdk.startLoadingAds(
            this,
            listOf(AdFormat.BANNER, AdFormat.NATIVE, AdFormat.INTERSTITIAL, AdFormat.REWARDED)
        )
    }

    private fun showAds() {
        // The listener setters are called on the ad classes themselves, so each listener is shared
        // by every load of that format. Each one is set before its load because the tests see
        // onAdLoaded before loadAd has returned.
        CrackleAdView.setListener(ViewAdLog("banner"))
        requireViewById<CrackleAdView>(R.id.banner).loadAd(this)

        // The binder says which views inside native_ad receive the headline, the body and the
        // call-to-action text.
        val binder = CrackleNativeAdViewBinder.Builder(R.layout.native_ad)
            .setHeadlineTextViewId(R.id.headline)
            .setBodyTextViewId(R.id.body)
            .setCallToActionButtonId(R.id.call_to_action)
            .build()
        CrackleAdLoader.setListener(ViewAdLog("native"))
        // Each native ad handed to this callback is wrapped in a CrackleNativeAdView and added to
        // the container.
        CrackleAdLoader.Builder(this).forNativeAd { ad ->
            requireViewById<FrameLayout>(R.id.native_container).addView(CrackleNativeAdView(binder, ad, this))
            log("native ad shown: ${ad.headline}")
        }.build().loadAd()

        // For each full-screen format, the lambda given to FullScreenAdLog is its show call, and
        // the load starts right after. The rewarded formats take RewardLog at show time rather
        // than through setListener.
        CrackleInterstitialAd.setListener(FullScreenAdLog("interstitial") { CrackleInterstitialAd.showAd(this) })
        CrackleInterstitialAd.loadAd(this)
        CrackleRewardedAd.setListener(FullScreenAdLog("rewarded") { CrackleRewardedAd.showAd(this, RewardLog) })
        CrackleRewardedAd.loadAd(this)
        CrackleRewardedInterstitialAd.setListener(FullScreenAdLog("rewarded interstitial") {
            CrackleRewardedInterstitialAd.showAd(this, RewardLog)
        })
        CrackleRewardedInterstitialAd.loadAd(this)
        CrackleAppOpenAd.setListener(FullScreenAdLog("app open") { CrackleAppOpenAd.showAd(this) })
        CrackleAppOpenAd.loadAd(this)
    }

    /**
     * Prints the callbacks of view-based ads, tagged with kind. It serves both the banner view and
     * the native loader.
     */
    private class ViewAdLog(private val kind: String) : CrackleAdViewAdListener {
        override fun onAdLoaded() = log("$kind loaded")
        override fun onAdFailedToLoad(adsError: AdsError) = log("$kind failed to load: $adsError")
        override fun onAdClicked() = log("$kind clicked")
    }

    /** Prints each callback of one full-screen format and shows its first loaded ad. */
    private class FullScreenAdLog(private val kind: String, private val show: () -> Unit) : CrackleAdListener {
        /**
         * Set on the first load so that show runs only once. After a show the SDK caches the
         * format again, and FullScreenAdTest expects a new ad in the cache. Without this flag a
         * later onAdLoaded would show again and keep the format looping.
         */
        private var shown = false
        override fun onAdLoaded() {
            log("$kind loaded")
            if (!shown) {
                shown = true
                show()
            }
        }
        override fun onAdFailedToLoad(adsError: AdsError) = log("$kind failed to load: $adsError")
        override fun onAdFailedToShow(adsError: AdsError) = log("$kind failed to show: $adsError")
        override fun onAdDisplayed() = log("$kind displayed")
        override fun onAdDismissed() = log("$kind dismissed")
        override fun onAdClicked() = log("$kind clicked")
    }

    /**
     * One stateless object is shared by both rewarded formats because it only prints.
     */
    private object RewardLog : CrackleUserRewardListener {
        override fun onUserRewarded(crackleReward: CrackleReward) =
            log("reward: ${crackleReward.amount} ${crackleReward.type}")
    }

    companion object {
        /**
         * The intent extra that onCreate reads; RunExample puts the backend URL under this key.
         */
        const val EXTRA_BACKEND_URL = "backend_url"
        /** The SDK's base-URL setting. */
        const val BASE_URL_PROPERTY = "tech.jalvalor.core_sdk.baseUrl"

        /** What the app printed, in order. */
        val printed: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        /**
         * Each line goes both to printed, which RunExample checks to know when to stop, and to
         * stdout for a person reading the run.
         */
        fun log(line: String) {
            printed += line
            println("[example] $line")
        }
    }
}
