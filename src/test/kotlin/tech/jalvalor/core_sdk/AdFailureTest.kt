/*
 * Tests interstitial load failures with two StubSsp networks, gam and max, registered after
 * TestApp.start in each test. A listener records "loaded" or "failed" into events. failureLogs
 * reads the backend's failure logs by polling, because the SDK posts them off the main thread. The
 * first test steers the SSP rotation, which all loads share, to a known position before making max
 * fail. The second makes both networks fail and steps the main looper through the backoff to the
 * next round.
 */
package tech.jalvalor.core_sdk

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.TestApp.backend
import tech.jalvalor.core_sdk.TestApp.idleHandler
import tech.jalvalor.core_sdk.TestApp.idleMain
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.data.network.model.request.AdFailedLogRequest
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.core_sdk.core.domain.utils.Constant
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.stubs.StubSsp

/** Job 10: load failures, their retries and the backend's failure log, through interstitials. */
@RunWith(RobolectricTestRunner::class)
class AdFailureTest {
    private lateinit var activity: Activity
    private val gam = StubSsp("gam")
    private val max = StubSsp("max")
    private val gamUnit = "/YOUR_NETWORK_CODE/example/INT_9999_9999_1"
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        activity = TestApp.start()
        AdCacheManager.registerSsp(gam)
        AdCacheManager.registerSsp(max)
        CrackleInterstitialAd.setListener(object : CrackleAdListener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdFailedToLoad(adsError: AdsError) { events += "failed" }
            override fun onAdFailedToShow(adsError: AdsError) {}
            override fun onAdDisplayed() {}
            override fun onAdDismissed() {}
            override fun onAdClicked() {}
        })
    }

    /** The failure logs, once the backend has [count] of them (the SDK posts them off the main thread). */
    private fun failureLogs(count: Int): List<AdFailedLogRequest> {
        // Polls up to 50 times at 100 ms each, about 5 s, and stops sleeping once count is
        // reached. It returns whatever has arrived, so a shortfall fails the assertion that
        // follows rather than timing out.
        repeat(50) { if (backend.failureLogs.size < count) Thread.sleep(100) }
        return backend.failureLogs.toList()
    }

    @Test
    fun `a no-fill load retries at once on the next SSP and is posted to the backend`() {
        // The SSP rotation is shared by all loads: load until gam serves, so that the next load starts on max.
        do {
            CrackleSdk.cacheAd.clear()
            CrackleInterstitialAd.loadAd(activity)
        } while (CrackleSdk.cacheAd.single().ssp != "gam")
        // max starts failing only after the rotation is set. The next load therefore tries max
        // first, gets no fill, and its immediate retry is expected to land on gam.
        max.noFill += "max-interstitial"
        CrackleSdk.cacheAd.clear()
        events.clear()

        CrackleInterstitialAd.loadAd(activity)

        // The app hears only the success: the failure on max never reaches the listener.
        assertEquals(listOf("loaded"), events)
        assertEquals("gam", CrackleSdk.cacheAd.single().ssp)
        assertEquals(listOf(AdFailedLogRequest("No Fill", "3", "max-interstitial")), failureLogs(1))
    }

    @Test
    fun `the app hears one failure per round, after maxRetryAttempt immediate retries, and the next round waits`() {
        CrackleInterstitialAd.loadAd(activity) // a success starts the failure counters afresh
        CrackleSdk.cacheAd.clear()
        events.clear()
        // From here both networks fail, so every attempt in a round is a no fill.
        gam.noFill += gamUnit
        max.noFill += "max-interstitial"

        CrackleInterstitialAd.loadAd(activity)
        // The whole round produces one "failed" for the app, while the backend receives three logs
        // that cover both units, so the round made three attempts.
        assertEquals(listOf("failed"), events)
        assertEquals(setOf(gamUnit, "max-interstitial"), failureLogs(3).map { it.adId }.toSet())
        assertEquals(3, backend.failureLogs.size)

        // Idles to one millisecond short of the first backoff delay, and no second round has
        // started yet. One more millisecond starts it, which adds one "failed" and three more
        // logs, six in all.
        idleMain(Constant.getExponentialTimeInMillis(1) - 1)
        idleHandler()
        assertEquals(listOf("failed"), events)
        idleMain(1)
        idleHandler()
        assertEquals(listOf("failed", "failed"), events)
        assertEquals(6, failureLogs(6).size)
    }
}
