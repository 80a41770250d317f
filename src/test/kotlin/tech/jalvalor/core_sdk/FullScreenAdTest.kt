/*
 * Tests the four full-screen formats through their setListener, loadAd, isReady and showAd entry
 * points. loadAndShow registers a StubSsp "gam", loads the ad, checks isReady and remembers the
 * cached entry. It then shows the ad and expects loaded, displayed, dismissed, with a different ad
 * of that format cached afterwards. The rewarded formats take the reward listener in showAd.
 * Further tests cover an SSP that lacks two formats and frequency capping, whose deferred load
 * runs on real time.
 */
package tech.jalvalor.core_sdk

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.TestApp.cachedFormats
import tech.jalvalor.core_sdk.TestApp.idleMain
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.stubs.StubSsp

/** Jobs 6 to 9: interstitial, rewarded, rewarded interstitial and app-open ads. */
@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest {
    private lateinit var activity: Activity
    private val events = mutableListOf<String>()
    private val rewards = mutableListOf<CrackleReward>()
    private val listener = object : CrackleAdListener {
        override fun onAdLoaded() { events += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "failed to show" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onAdClicked() { events += "clicked" }
    }
    private val rewardListener = object : CrackleUserRewardListener {
        override fun onUserRewarded(crackleReward: CrackleReward) { rewards += crackleReward }
    }

    @Before
    fun setUp() {
        activity = TestApp.start()
    }

    /** Loads and shows one ad through the stand-in "gam": the callbacks, and the cache around the show. */
    private fun loadAndShow(format: AdFormat, load: () -> Unit, isReady: () -> Boolean, show: () -> Unit) {
        AdCacheManager.registerSsp(StubSsp("gam"))
        // Loading and showing both complete synchronously: each event list is checked right after
        // the call, with no idling.
        load()
        assertEquals(listOf("loaded"), events)
        assertTrue(isReady())
        // single with a predicate also fails unless exactly one ad of this format is cached.
        val shown = CrackleSdk.cacheAd.single { it.adFormat == format }

        show()

        assertEquals(listOf("loaded", "displayed", "dismissed"), events)
        // A different object after the show means the shown ad was used up and the format was
        // cached again.
        assertNotSame(shown.ad, CrackleSdk.cacheAd.single { it.adFormat == format }.ad)
    }

    @Test
    fun `an interstitial loads, shows and is cached again`() {
        CrackleInterstitialAd.setListener(listener)
        loadAndShow(AdFormat.INTERSTITIAL, { CrackleInterstitialAd.loadAd(activity) }, CrackleInterstitialAd::isReady) {
            CrackleInterstitialAd.showAd(activity)
        }
    }

    @Test
    fun `a rewarded ad loads, shows, rewards the listener given to showAd and is cached again`() {
        CrackleRewardedAd.setListener(listener)
        loadAndShow(AdFormat.REWARDED, { CrackleRewardedAd.loadAd(activity) }, CrackleRewardedAd::isReady) {
            CrackleRewardedAd.showAd(activity, rewardListener)
        }
        // StubSsp grants a reward of 10 "coins", and it reaches only the listener given to showAd.
        assertEquals(listOf(CrackleReward(10, "coins")), rewards)
    }

    @Test
    fun `a rewarded interstitial loads, shows, rewards the listener given to showAd and is cached again`() {
        CrackleRewardedInterstitialAd.setListener(listener)
        loadAndShow(
            AdFormat.REWARDED_INTERSTITIAL,
            { CrackleRewardedInterstitialAd.loadAd(activity) },
            CrackleRewardedInterstitialAd::isReady
        ) { CrackleRewardedInterstitialAd.showAd(activity, rewardListener) }
        assertEquals(listOf(CrackleReward(10, "coins")), rewards)
    }

    @Test
    fun `an app-open ad loads, shows and is cached again`() {
        CrackleAppOpenAd.setListener(listener)
        // On CrackleAppOpenAd, isReady is read as a property rather than a function reference, so
        // it is wrapped in a lambda.
        loadAndShow(AdFormat.APP_OPEN, { CrackleAppOpenAd.loadAd(activity) }, { CrackleAppOpenAd.isReady }) {
            CrackleAppOpenAd.showAd(activity)
        }
    }

    @Test
    fun `rewarded interstitial and app open load only through SSPs that support them`() {
        // max is the only SSP and supports neither format, so neither load reaches a network:
        // there are no callbacks and nothing is cached, even after idling.
        AdCacheManager.registerSsp(object : StubSsp("max") {
            override val isRewardedInterstitialSupported = false
            override val isAppOpenSupported = false
        })
        CrackleRewardedInterstitialAd.setListener(listener)
        CrackleAppOpenAd.setListener(listener)

        CrackleRewardedInterstitialAd.loadAd(activity)
        CrackleAppOpenAd.loadAd(activity)
        idleMain()

        assertEquals(emptyList<String>(), events)
        assertEquals(emptyList<AdFormat>(), cachedFormats())
    }

    @Test
    fun `frequency capping rejects a count of 0 and defers loading until the oldest display leaves the window`() {
        val capping = listOf(
            CrackleInterstitialAd::setFrequencyCapping,
            CrackleRewardedAd::setFrequencyCapping,
            CrackleRewardedInterstitialAd::setFrequencyCapping,
            CrackleAppOpenAd::setFrequencyCapping
        )
        // A count of 0 throws for every format, whatever the window.
        capping.forEach { assertThrows(IllegalArgumentException::class.java) { it(0, 60) } }

        AdCacheManager.registerSsp(StubSsp("gam"))
        CrackleInterstitialAd.setListener(listener)
        CrackleInterstitialAd.loadAd(activity)
        // Allows one display per one-second window. After the show the ad is not cached again
        // until that display leaves the window, so isReady is false at first.
        CrackleInterstitialAd.setFrequencyCapping(1, 1)
        try {
            CrackleInterstitialAd.showAd(activity)
            idleMain()
            assertFalse(CrackleInterstitialAd.isReady())
            // The window is in real time: the deferred load comes within about a second.
            repeat(30) {
                // Polls up to 30 times at 100 ms each, idling the main looper each time so the
                // deferred load's main-thread work can run.
                if (!CrackleInterstitialAd.isReady()) {
                    Thread.sleep(100)
                    idleMain()
                }
            }
            assertTrue(CrackleInterstitialAd.isReady())
        } finally {
            // Capping is static state that later tests share, so the test resets it to 10 and 1800
            // even when an assertion fails.
            CrackleInterstitialAd.setFrequencyCapping(10, 1800)
        }
    }
}
