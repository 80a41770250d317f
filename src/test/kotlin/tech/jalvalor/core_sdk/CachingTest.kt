/*
 * Tests pre-caching through CrackleSdk.startLoadingAds and SSP registration through
 * AdCacheManager. Nothing is cached until an SSP is registered; after that, one ad is cached for
 * each distinct placement format, in order. An ad added with a negative time is replaced by a
 * fresh one. The second test registers SSPs from a background thread and checks that both land in
 * sspMap.
 */
package tech.jalvalor.core_sdk

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.TestApp.cachedFormats
import tech.jalvalor.core_sdk.TestApp.idleHandler
import tech.jalvalor.core_sdk.TestApp.idleMain
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.stubs.StubSsp

/** Job 2: registering SSPs and pre-caching. */
@RunWith(RobolectricTestRunner::class)
class CachingTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = TestApp.start()
    }

    @Test
    fun `startLoadingAds caches one ad per placement format and re-caches an expired ad's format`() {
        val placements = listOf(AdFormat.BANNER, AdFormat.NATIVE, AdFormat.INTERSTITIAL, AdFormat.REWARDED, AdFormat.UNIFIED)
        // BANNER is passed twice, but the expected list holds it once, so a repeated format caches
        // only one ad.
        CrackleSdk.startLoadingAds(activity, placements + AdFormat.BANNER)
        idleMain()
        assertEquals(emptyList<AdFormat>(), cachedFormats())

        AdCacheManager.registerSsp(StubSsp("gam"))
        idleMain()
        assertEquals(placements, cachedFormats())

        val expired = Any()
        // A time of -1 makes this ad expired as soon as it is added. The test expects it to be
        // replaced by a different APP_OPEN ad, appended last.
        AdCacheManager.addToCache("gam", AdFormat.APP_OPEN, expired, -1)
        idleMain()
        idleHandler()

        assertEquals(placements + AdFormat.APP_OPEN, cachedFormats())
        assertNotSame(expired, CrackleSdk.cacheAd.last().ad)
    }

    @Test
    fun `SSPs registered one after another off the main thread all stay`() {
        Thread {
            AdCacheManager.registerSsp(StubSsp("gam"))
            AdCacheManager.registerSsp(StubSsp("max"))
        }.apply { start() }.join()
        idleMain()

        // Both keys must remain, so the second registration did not overwrite the first.
        assertEquals(setOf("gam", "max"), CrackleSdk.sspMap.value!!.keys)
    }
}
