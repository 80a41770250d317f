/*
 * Tests CrackleAdLoader for native, unified and banner requests, with one StubSsp "gam" registered
 * in each test. Ads reach the test through the builder's callbacks and are collected into natives
 * and views. Some tests load straight from the SSP. Others set CrackleSdk.placements so the loader
 * waits for the pre-cache, fill the cache with addToCache, and then advance the main looper. The
 * rest cover destroy cancelling pending work, networks that aren't registered, and the
 * IllegalArgumentException messages for a missing size or a short refresh interval.
 */
package tech.jalvalor.core_sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.TestApp.cachedFormats
import tech.jalvalor.core_sdk.TestApp.idleHandler
import tech.jalvalor.core_sdk.TestApp.idleMain
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.example.R
import tech.jalvalor.stubs.StubSsp

/** Jobs 4 and 5: native, unified and banner ads through the loader. */
@RunWith(RobolectricTestRunner::class)
class CrackleAdLoaderTest {
    private lateinit var activity: Activity
    private val natives = mutableListOf<CrackleNativeAd>()
    private val views = mutableListOf<CrackleAdView>()

    @Before
    fun setUp() {
        activity = TestApp.start()
        AdCacheManager.registerSsp(StubSsp("gam"))
    }

    @Test
    fun `a native ad is loaded and rendered through the binder's layout`() {
        // With no placements set, the load goes straight to gam, and natives.single() expects the
        // callback to have run before loadAd returned.
        CrackleAdLoader.Builder(activity).forNativeAd { natives += it }.build().loadAd()

        val ad = natives.single()
        assertEquals("Ad of /YOUR_NETWORK_CODE/example/NAT_0001_0001_1", ad.headline)
        val binder = CrackleNativeAdViewBinder.Builder(R.layout.native_ad)
            .setHeadlineTextViewId(R.id.headline)
            .setCallToActionButtonId(R.id.call_to_action)
            .build()
        val view = CrackleNativeAdView(binder, ad, activity)
        assertEquals(ad.headline, view.requireViewById<TextView>(R.id.headline).text)
        assertEquals(ad.callToAction, view.requireViewById<TextView>(R.id.call_to_action).text)
        assertEquals("", view.requireViewById<TextView>(R.id.body).text)
    }

    @Test
    fun `a loader that waits for the pre-cache hands the ad over on the main thread`() {
        // With NATIVE among the placements, the loader waits for the cache instead of requesting.
        // The cache is filled only after loadAd, so the ad has to arrive through the loader's
        // pending check.
        CrackleSdk.placements = listOf(AdFormat.NATIVE)
        val loopers = mutableListOf<Looper?>()
        CrackleAdLoader.Builder(activity).forNativeAd {
            natives += it
            loopers += Looper.myLooper()
        }.build().loadAd()
        val ad = CrackleNativeAd(ad = Any(), name = "gam")
        AdCacheManager.addToCache("gam", AdFormat.NATIVE, ad, 30)

        // One second of main-looper time lets that pending check find the cached ad. The recorded
        // looper shows the callback ran on the main thread.
        idleMain(1000)
        idleHandler()

        assertEquals(listOf(ad), natives)
        assertEquals(listOf(Looper.getMainLooper()), loopers)
    }

    @Test
    fun `destroy cancels the loader's pending poll and the retries of its cache request`() {
        CrackleSdk.placements = listOf(AdFormat.NATIVE)
        val polling = CrackleAdLoader.Builder(activity).forNativeAd { natives += it }.build()
        polling.loadAd()
        // Destroyed right after loadAd, so the ad cached next must never be delivered.
        polling.destroy()
        AdCacheManager.addToCache("gam", AdFormat.NATIVE, CrackleNativeAd(ad = Any(), name = "gam"), 30)
        idleMain(1000)
        idleHandler()
        assertEquals(emptyList<CrackleNativeAd>(), natives)

        // Second phase: with no placements the loader requests directly, and gam fails on the
        // native unit, which leaves retries pending.
        CrackleSdk.cacheAd.clear()
        CrackleSdk.placements = emptyList()
        val gam = CrackleSdk.sspMap.value!!.getValue("gam") as StubSsp
        gam.noFill += "/YOUR_NETWORK_CODE/example/NAT_0001_0001_1"
        val requesting = CrackleAdLoader.Builder(activity).forNativeAd { natives += it }.build()
        requesting.loadAd()
        requesting.destroy()
        // noFill is cleared after destroy, so any retry that still ran would succeed and show up
        // in natives or the cache. Advancing 200 s gives such retries every chance to fire.
        gam.noFill.clear()
        idleMain(200_000)
        idleHandler()
        assertEquals(emptyList<CrackleNativeAd>(), natives)
        assertEquals(emptyList<AdFormat>(), cachedFormats())
    }

    @Test
    fun `a native ad whose network is not registered leaves its view empty`() {
        val binder = CrackleNativeAdViewBinder.Builder(R.layout.native_ad).build()
        val ad = CrackleNativeAd(ad = Any(), name = "unknown")

        // Both CrackleNativeAdView classes, in the nativeads and native_ packages, must build no
        // children for a network name that isn't registered.
        assertEquals(0, CrackleNativeAdView(binder, ad, activity).childCount)
        assertEquals(0, tech.jalvalor.core_sdk.ads.native_.CrackleNativeAdView(binder, ad, activity).childCount)
    }

    @Test
    fun `a unified loader hands a cached native ad and a cached view each to its own callback`() {
        // A loader with both callbacks reads UNIFIED ads. The two cached ads are handed out one
        // per loadAd, in the order they were cached: the native ad to forNativeAd, and the View,
        // wrapped in a CrackleAdView, to forCrackleAdView.
        val loader = CrackleAdLoader.Builder(activity)
            .forNativeAd { natives += it }
            .forCrackleAdView({ views += it }, AdSize.BANNER)
            .build()
        val native = CrackleNativeAd(ad = Any(), name = "gam")
        val banner = View(activity)
        AdCacheManager.addToCache("gam", AdFormat.UNIFIED, native, 30)
        AdCacheManager.addToCache("gam", AdFormat.UNIFIED, banner, 30)

        loader.loadAd()
        loader.loadAd()

        assertEquals(listOf(native), natives)
        assertSame(banner, views.single().getChildAt(0))
    }

    @Test
    fun `a banner loader brings a loaded CrackleAdView, refreshes it and pauses`() {
        val loader = CrackleAdLoader.Builder(activity).forCrackleAdView({ views += it }, AdSize.BANNER).build()

        loader.loadAd()
        assertEquals("/YOUR_NETWORK_CODE/example/BAN_0050_0320_1", (views.single().getChildAt(0) as TextView).text)

        // 30 is the shortest interval accepted. After 30 s of main-looper time a second
        // CrackleAdView arrives, a new object rather than the first one reused.
        loader.startRefreshRate(30)
        idleMain(30_000)
        idleHandler()
        assertEquals(2, views.size)
        assertNotSame(views[0], views[1])

        // Once paused, another 60 s brings no further view.
        loader.pauseRefreshRate()
        idleMain(60_000)
        idleHandler()
        assertEquals(2, views.size)
    }

    @Test
    fun `a loader without sizes or with a refresh under 30 seconds throws the SDK's messages`() {
        // Neither loader is given an AdSize, so both throw on loadAd with banner_ad_size_txt.
        // startRefreshRate(29) throws with banner_refresh_rate_txt without any load having
        // happened.
        val unified = CrackleAdLoader.Builder(activity).forNativeAd {}.forCrackleAdView({}).build()
        val banner = CrackleAdLoader.Builder(activity).forCrackleAdView({}).build()
        val noSize = activity.getString(R.string.banner_ad_size_txt)

        assertEquals(noSize, assertThrows(IllegalArgumentException::class.java) { unified.loadAd() }.message)
        assertEquals(noSize, assertThrows(IllegalArgumentException::class.java) { banner.loadAd() }.message)
        assertEquals(
            activity.getString(R.string.banner_refresh_rate_txt),
            assertThrows(IllegalArgumentException::class.java) { unified.startRefreshRate(29) }.message
        )
    }
}
