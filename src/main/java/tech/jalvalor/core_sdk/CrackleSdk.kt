/*
 * Loads the ad unit configuration and keeps a cache of preloaded ads filled. `initialize` reuses
 * stored ad units while their TTL holds. Otherwise it fetches fresh ones, stores them and may
 * start the SSP. If that fails it falls back to stored data, or retries after a growing delay.
 * `startLoadingAds` waits for `sspMap` to be non-empty, then caches each requested format once
 * `adUnits` has been loaded. It also watches `expiryTime` to schedule eviction and re-caching of
 * expired ads. The companion fields hold this shared state, so `initialize` should run before
 * `startLoadingAds` can get past its one-second polling.
 */
package tech.jalvalor.core_sdk

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Response
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.data.cache.datastore.AdUnitSettings
import tech.jalvalor.core_sdk.core.data.cache.model.AdUnits
import tech.jalvalor.core_sdk.core.data.cache.model.CacheAd
import tech.jalvalor.core_sdk.core.data.network.ApiClient
import tech.jalvalor.core_sdk.core.data.network.model.response.AdUnitResponse
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.core_sdk.core.domain.utils.Constant
import tech.jalvalor.core_sdk.listener.CrackleInitializationCompleteListener
import tech.jalvalor.core_sdk.ssp.SSP

class CrackleSdk {

    companion object {
        // <|ssp_name|, ssp_obj>
        internal val sspMap = MutableLiveData<Map<String, SSP>>(emptyMap())
        /**
         * Ads cached so far; `removeExpired` filters this list by each entry's `expiryTime`.
         */
        internal val cacheAd = mutableListOf<CacheAd>()
        /**
         * `Long.MAX_VALUE` means nothing is pending, and the observer in `removeExpiredAds`
         * schedules nothing for it.
         */
        internal var expiryTime = MutableLiveData(Long.MAX_VALUE)
        /**
         * A `ttlExpiry` of 0 means no ad units were ever stored; both `initialize` and
         * `cachingAds` branch on that.
         */
        internal var adUnits: AdUnits = AdUnitSettings.getDefaultValue()
        internal var placements: List<AdFormat> = emptyList()
        private val handler = Constant.handler
        private var runnable: Runnable? = null
        private lateinit var scope: CoroutineScope
        /**
         * Grows by one on each attempt that gets neither a response nor stored data, lengthening
         * the next retry delay.
         */
        private var retryCount = 0

        fun initialize(
            context: Context,
            listener: CrackleInitializationCompleteListener
        ) {
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                val settings = AdUnitSettings(context)
                adUnits = settings.getAdUnits()

                // Reuse cached AdUnits if time valid.
                if (adUnits.ttlExpiry >= System.currentTimeMillis()) {
                    listener.onInitializationComplete()
                    return@launch
                }

                var response: Response<AdUnitResponse>? = null
                try {
                    // Failures are caught so control falls through to the stored-data fallback
                    // below.
                    response = ApiClient.adUnitService.getAdUnit(context.packageName)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (response?.body() != null) {
                    // Save AdUnits for fresh data.
                    settings.setAdUnits(response.body()!!)
                    // Reads back what was stored instead of using the response directly, so
                    // `adUnits` comes from the same source as on the cached path.
                    adUnits = settings.getAdUnits()

                    // Init gam if needed.
                    val ssp = AdCacheManager.ssp
                    if (ssp != null && adUnits.gamFlag) {
                        ssp.init(context)
                    }

                    listener.onInitializationComplete()
                    return@launch
                }

                // Stale but existing stored units are accepted when the fetch fails; only a
                // never-loaded state retries.
                if (adUnits.ttlExpiry != 0L) {
                    // Use saved data when call fails.
                    listener.onInitializationComplete()
                    return@launch
                }

                // The retry calls `initialize` again, which launches a new coroutine and re-reads
                // settings.
                retryCount++
                delay(Constant.getApiExponentialTimeInMillis(retryCount))
                initialize(context, listener)
            }
        }

        fun startLoadingAds(
            activity: Activity,
            placementName: List<AdFormat>
        ) {
            // A new scope on each call; `cachingAds` cancels it once caching actually starts.
            scope = CoroutineScope(Dispatchers.IO)
            placements = placementName

            scope.launch(Dispatchers.Main) {
                // Clears earlier observers so repeated calls do not trigger caching more than
                // once.
                sspMap.removeObservers(ProcessLifecycleOwner.get())
                sspMap.observe(ProcessLifecycleOwner.get()) {
                    // Wait until sspMap is populated
                    if (it.isNotEmpty()) {
                        sspMap.removeObservers(ProcessLifecycleOwner.get())
                        cachingAds(activity, placementName)
                    }
                }
                removeExpiredAds(activity)
            }
        }

        internal fun cachingAds(
            activity: Activity,
            placements: List<AdFormat>
        ) {
            // Polls once a second until `initialize` has stored ad units, then caches.
            when (adUnits.ttlExpiry != 0L) {
                true -> {
                    scope.cancel()

                    // `toSet` caches duplicates once, e.g. [BANNER, BANNER, INTERSTITIAL] gives
                    // two calls.
                    for (format in placements.toSet()) {
                        cacheAdFormat(activity, format)
                    }
                }

                false -> {
                    scope.launch {
                        delay(1000)
                        cachingAds(activity, placements)
                    }
                }
            }
        }

        internal fun removeExpiredAds(
            activity: Activity
        ) {
            expiryTime.removeObservers(ProcessLifecycleOwner.get())
            // Each new expiry replaces the pending callback; e.g. a value of now+30000 runs
            // `removeExpired` in about 30 seconds.
            expiryTime.observe(ProcessLifecycleOwner.get()) { expiryTime ->
                if (expiryTime == null || expiryTime != Long.MAX_VALUE) {
                    runnable?.let { handler.removeCallbacks(it) }

                    // An expiry already in the past gives a negative delay, which Handler treats
                    // as zero, so the callback runs right away.
                    val delay = expiryTime - System.currentTimeMillis()
                    runnable = Runnable {
                        removeExpired(activity)
                    }
                    handler.postDelayed(runnable!!, delay)
                }
            }
        }

        // Drops expired ads, re-caches their formats and schedules the next expiry check.
        private fun removeExpired(
            activity: Activity
        ) {
            val expiredAds =
                cacheAd.filter { ad -> ad.expiryTime < System.currentTimeMillis() }
            // Removing before re-caching keeps newly cached replacements out of `expiredAds`.
            cacheAd.removeAll(expiredAds)

            expiredAds.forEach {
                cacheAdFormat(activity, it.adFormat)
            }

            // Posting the earliest remaining expiry re-arms the observer above. For expiries at
            // 100 and 200, 100 is posted; an empty cache posts `MAX_VALUE`, which stops
            // scheduling.
            expiryTime.postValue(if (cacheAd.isEmpty()) Long.MAX_VALUE else cacheAd.minOf { it.expiryTime })
        }

        /**
         * Banner and unified variants pass the format itself to their loader; the other formats
         * call their type's own cache method, and unmatched formats do nothing.
         */
        private fun cacheAdFormat(
            activity: Activity,
            adFormat: AdFormat
        ): Unit = when (adFormat) {
            is AdFormat.BANNER,
            is AdFormat.LARGE_BANNER,
            is AdFormat.RECTANGLE_BANNER,
            is AdFormat.LEADERBOARD_BANNER,
            is AdFormat.CUSTOM_BANNER,
            is AdFormat.ADAPTIVE_BANNER -> CrackleAdView.cacheAd(activity, listOf(adFormat))

            is AdFormat.UNIFIED,
            is AdFormat.LARGE_UNIFIED,
            is AdFormat.RECTANGLE_UNIFIED,
            is AdFormat.LEADERBOARD_UNIFIED,
            is AdFormat.CUSTOM_UNIFIED,
            is AdFormat.ADAPTIVE_UNIFIED -> CrackleAdLoader.cacheUnifiedAd(activity, listOf(adFormat))

            AdFormat.NATIVE -> CrackleAdLoader.cacheNativeAd(activity)
            AdFormat.INTERSTITIAL -> CrackleInterstitialAd.cacheAd(activity)
            AdFormat.APP_OPEN -> CrackleAppOpenAd.cacheAd(activity)
            AdFormat.REWARDED -> CrackleRewardedAd.cacheAd(activity)
            AdFormat.REWARDED_INTERSTITIAL -> CrackleRewardedInterstitialAd.cacheAd(activity)
            else -> {
                // ignore
            }
        }
    }
}
