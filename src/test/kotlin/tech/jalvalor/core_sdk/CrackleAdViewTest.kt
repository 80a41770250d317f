/*
 * Tests the CrackleAdView banner. Its sizes come either from XML (the banner in activity_main) or
 * from setAdSizes, and its ads come from the cache or from a registered StubSsp. The tests also
 * cover timed refresh, skipping a network that has no unit id, destroy, and parsing size strings.
 * The listener set in setUp records "loaded" or "failed" into loaded. shownText reads the TextView
 * that the SSP puts in as the view's first child.
 */
package tech.jalvalor.core_sdk

import android.app.Activity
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
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.domain.extension.convertToAdSize
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.example.R
import tech.jalvalor.stubs.StubSsp

/** Job 3: the banner view. */
@RunWith(RobolectricTestRunner::class)
class CrackleAdViewTest {
    private lateinit var activity: Activity
    private val loaded = mutableListOf<String>()

    @Before
    fun setUp() {
        activity = TestApp.start()
        CrackleAdView.setListener(object : CrackleAdViewAdListener {
            override fun onAdLoaded() { loaded += "loaded" }
            override fun onAdFailedToLoad(adsError: AdsError) { loaded += "failed" }
            override fun onAdClicked() {}
        })
    }

    private fun shownText(view: CrackleAdView) = (view.getChildAt(0) as TextView).text.toString()

    @Test
    fun `a view inflated with adSize takes its sizes and rejects no size and a short refresh`() {
        var requested: List<AdFormat>? = null
        // This StubSsp subclass records the formats that loadBannerAd receives, then does the
        // normal load.
        AdCacheManager.registerSsp(object : StubSsp("gam") {
            override fun loadBannerAd(
                activity: Activity,
                adUnitId: String,
                adFormat: List<AdFormat>,
                crackleAdViewAdListener: CrackleAdViewAdListener
            ) {
                requested = adFormat
                super.loadBannerAd(activity, adUnitId, adFormat, crackleAdViewAdListener)
            }
        })
        activity.setContentView(R.layout.activity_main)
        val view = activity.requireViewById<CrackleAdView>(R.id.banner)

        view.loadAd(activity)

        // The view inflated from XML asks for BANNER together with a CUSTOM_BANNER of 320 by 50.
        assertEquals(listOf(AdFormat.BANNER, AdFormat.CUSTOM_BANNER(320, 50)), requested)
        assertEquals("/YOUR_NETWORK_CODE/example/BAN_0050_0320_1", shownText(view))
        // A view built in code without setAdSizes throws as soon as it loads.
        val noSize = assertThrows(IllegalArgumentException::class.java) { CrackleAdView(activity).loadAd(activity) }
        assertEquals(activity.getString(R.string.banner_ad_size_txt), noSize.message)
        val shortRefresh = assertThrows(IllegalArgumentException::class.java) { view.startRefreshRate(29) }
        assertEquals(activity.getString(R.string.banner_refresh_rate_txt), shortRefresh.message)
    }

    @Test
    fun `loadAd shows the cached ad of the first size and caches the format again when none is left`() {
        AdCacheManager.registerSsp(StubSsp("gam"))
        val first = View(activity)
        val second = View(activity)
        // Two BANNER ads are cached in order, and each loadAd takes the oldest. LARGE, the second
        // size, is not touched while BANNER still has ads.
        AdCacheManager.addToCache("gam", AdFormat.BANNER, first, 30)
        AdCacheManager.addToCache("gam", AdFormat.BANNER, second, 30)
        val view = CrackleAdView(activity).apply { setAdSizes(AdSize.BANNER, AdSize.LARGE) }

        view.loadAd(activity)
        assertSame(first, view.getChildAt(0))
        assertEquals(listOf(second), CrackleSdk.cacheAd.map { it.ad })

        // This load empties the cache, so the SDK loads a new BANNER ad, which is a different
        // object from second. Both loads report "loaded".
        view.loadAd(activity)
        assertSame(second, view.getChildAt(0))
        assertEquals(listOf(AdFormat.BANNER), cachedFormats())
        assertNotSame(second, CrackleSdk.cacheAd.single().ad)
        assertEquals(listOf("loaded", "loaded"), loaded)
    }

    @Test
    fun `adaptive and custom sizes are served by the zero-size ad units`() {
        AdCacheManager.registerSsp(StubSsp("gam"))
        val adaptive = CrackleAdView(activity).apply { setAdSizes(AdSize.ADAPTIVE(360)) }
        val custom = CrackleAdView(activity).apply { setAdSizes(AdSize.CUSTOM(300, 250)) }

        adaptive.loadAd(activity)
        custom.loadAd(activity)

        assertEquals("/YOUR_NETWORK_CODE/example/ADP_0001_0001_1", shownText(adaptive))
        assertEquals("/YOUR_NETWORK_CODE/example/CUS_0001_0001_1", shownText(custom))
    }

    @Test
    fun `startRefreshRate loads a new ad after its interval and pauseRefreshRate stops that`() {
        AdCacheManager.registerSsp(StubSsp("gam"))
        activity.setContentView(R.layout.activity_main)
        val view = activity.requireViewById<CrackleAdView>(R.id.banner)
        view.loadAd(activity)
        val firstAd = view.getChildAt(0)

        view.startRefreshRate(30)
        // Refresh fires at exactly 30 000 ms: after 29 999 ms the first ad is still shown, and one
        // more millisecond replaces it.
        idleMain(29_999)
        assertSame(firstAd, view.getChildAt(0))
        idleMain(1)
        val refreshed = view.getChildAt(0)
        assertNotSame(firstAd, refreshed)

        view.pauseRefreshRate()
        // After pauseRefreshRate, 90 s of looper time leaves the refreshed ad in place.
        idleMain(90_000)
        assertSame(refreshed, view.getChildAt(0))
    }

    @Test
    fun `a network without the format's unit id is passed over on the main thread a second later`() {
        AdCacheManager.registerSsp(StubSsp("max"))
        val units = CrackleSdk.adUnits
        // Blanks max's unit id on every format, so the first attempt finds nothing to load and the
        // view stays empty. The units are restored before idling, so the attempt one second later
        // reads the current adUnits and shows max's banner.
        CrackleSdk.adUnits = units.copy(adUnitInfo = units.adUnitInfo.map { it.copy(maxAdUnitId = "") })
        val view = CrackleAdView(activity).apply { setAdSizes(AdSize.BANNER) }

        view.loadAd(activity)
        assertEquals(0, view.childCount)
        CrackleSdk.adUnits = units
        idleMain(1000)

        assertEquals("max-banner", shownText(view))
    }

    @Test
    fun `destroy cancels the retries that the view's load left pending`() {
        // gam gives no fill for the banner unit, so the load reports "failed" and leaves retries
        // pending.
        val gam = StubSsp("gam").apply { noFill += "/YOUR_NETWORK_CODE/example/BAN_0050_0320_1" }
        AdCacheManager.registerSsp(gam)
        val view = CrackleAdView(activity).apply { setAdSizes(AdSize.BANNER) }
        view.loadAd(activity)
        assertEquals(listOf("failed"), loaded)

        view.destroy()
        // noFill is cleared after destroy, so a retry that survived would succeed. The view and
        // the cache both staying empty show that none ran.
        gam.noFill.clear()
        idleMain(200_000)
        idleHandler()

        assertEquals(0, view.childCount)
        assertEquals(emptyList<AdFormat>(), cachedFormats())
    }

    @Test
    fun `ad sizes are read from their names and from width x height`() {
        // Names map to their AdSize, and a lower-case "WxH" string parses to CUSTOM. "320X50",
        // with an upper-case X, and a string that can't be parsed both fall back to BANNER.
        assertEquals(
            listOf(AdSize.BANNER, AdSize.LARGE, AdSize.RECTANGLE, AdSize.LEADERBOARD, AdSize.CUSTOM(320, 50)),
            listOf("BANNER", "LARGE", "RECTANGLE", "LEADERBOARD", "320x50").map { it.convertToAdSize() }
        )
        assertEquals(AdSize.BANNER, "320X50".convertToAdSize())
        assertEquals(AdSize.BANNER, "wide x tall".convertToAdSize())
    }
}
