/*
 * Tests CrackleSdk initialization against TestApp's backend, with the SDK's preferences DataStore
 * cleared before each test. The first test expects the fetched units to be saved and GAM to be
 * initialized when gamFlag is set. It also checks an expiry about 24 hours ahead and that a second
 * initialize within it makes no request. The second test saves data that is already expired, then
 * initializes as a package the backend doesn't know, and expects the saved units to be used.
 */
package tech.jalvalor.core_sdk

import android.content.ContextWrapper
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.TestApp.backend
import tech.jalvalor.core_sdk.TestApp.context
import tech.jalvalor.core_sdk.TestApp.initialize
import tech.jalvalor.core_sdk.core.data.cache.datastore.AdUnitSettings
import tech.jalvalor.core_sdk.core.data.cache.datastore.dataStore
import tech.jalvalor.core_sdk.core.data.cache.model.AdUnits
import tech.jalvalor.core_sdk.core.data.network.model.response.AdUnitResponse
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.stubs.StubSsp

/** Job 1: initialisation against the backend. */
@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @Before
    fun setUp() {
        TestApp.start()
        // With no saved units, the first initialize has to fetch from the backend.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @Test
    fun `initialize saves the app's units, inits GAM and reuses the units within their TTL`() {
        val gam = StubSsp("gam")
        // The test expects this SSP to be initialized because gamFlag comes back true.
        AdCacheManager.ssp = gam
        val requests = backend.adUnitRequests.get()

        assertTrue(initialize())

        val units = CrackleSdk.adUnits
        assertEquals(units, runBlocking { AdUnitSettings(context).getAdUnits() })
        assertTrue(units.gamFlag)
        assertTrue(gam.initialized)
        val ttl = units.ttlExpiry - System.currentTimeMillis()
        // Leaves up to a minute of slack between when the SDK computed the expiry and now.
        assertTrue(ttl in 24 * 3_600_000L - 60_000..24 * 3_600_000L)
        assertEquals(
            AdUnits.AdUnitInfo(
                AdFormat.INTERSTITIAL,
                "INT_9999_9999_1",
                "/YOUR_NETWORK_CODE/example/INT_9999_9999_1",
                "max-interstitial"
            ),
            units.adUnitInfo.single { it.adFormat == AdFormat.INTERSTITIAL }
        )
        // One ad unit name produces two entries, BANNER and UNIFIED.
        assertEquals(
            listOf(AdFormat.BANNER, AdFormat.UNIFIED),
            units.adUnitInfo.filter { it.adUnitName == "BAN_0050_0320_1" }.map { it.adFormat }
        )
        // Exactly one request; the second initialize within the TTL reads the saved units and the
        // count stays the same.
        assertEquals(requests + 1, backend.adUnitRequests.get())

        assertTrue(initialize())
        assertEquals(requests + 1, backend.adUnitRequests.get())
    }

    @Test
    fun `a failed request completes from saved data, even past its TTL`() {
        // Saved data that is already past its TTL. Its "max-1" unit has to come through as
        // maxAdUnitId.
        val saved = AdUnitResponse(0, listOf(AdUnitResponse.AdUnitDetails("max-1", "INT_0001_0001_2")), -1, "x", "saved")
        runBlocking { AdUnitSettings(context).setAdUnits(saved) }
        // Only getPackageName is overridden, so the backend rejects the request while everything
        // else uses the real context.
        val unknownApp = object : ContextWrapper(context) {
            override fun getPackageName() = "an.app.the.backend.does.not.know"
        }
        val requests = backend.adUnitRequests.get()

        assertTrue(initialize(unknownApp))

        // The backend was still asked once, and initialize still reports success using the saved
        // units.
        assertEquals(requests + 1, backend.adUnitRequests.get())
        val units = CrackleSdk.adUnits
        assertFalse(units.gamFlag)
        assertEquals(
            listOf(AdUnits.AdUnitInfo(AdFormat.INTERSTITIAL, "INT_0001_0001_2", "/YOUR_NETWORK_CODE/saved/INT_0001_0001_2", "max-1")),
            units.adUnitInfo
        )
    }
}
