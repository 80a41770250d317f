package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.os.Handler
import android.os.SystemClock
import android.view.View
import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.data.cache.model.CacheAd
import tech.jalvalor.core_sdk.core.domain.utils.Constant
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Ad loader for Crackle ads.
 *
 * @param activity The [Activity] of the ad.
 * @param adSizes The [AdSize]s of the banner ad.
 * @param nativeCallback The native callback.
 * @param adViewCallback The adview callback.
 */
class CrackleAdLoader private constructor(
    private val activity: Activity,
    private val adSizes: List<AdSize>,
    private val nativeCallback: ((CrackleNativeAd) -> Unit)?,
    private val adViewCallback: ((CrackleAdView) -> Unit)?
) {
    companion object {
        // Round-robin index over the SSPs, plus retry and backoff counters shared by all loads.
        private var sspIndex = 0
        private var failureCount = 0
        private var backoffCount = 0

        /**
         * Global listener for ad.
         */
        private var sharedAdListener: CrackleAdViewAdListener? = null

        /**
         * Adds listener for ad.
         *
         * @param listener The [CrackleAdViewAdListener].
         */
        fun setListener(
            listener: CrackleAdViewAdListener,
        ) {
            // This replaces any earlier listener and applies to all loaders and all caching.
            sharedAdListener = listener
        }

        /**
         * Convert AdSize to AdFormat.
         * @return AdFormat
         */
        private fun AdSize.toAdFormat(): AdFormat {
            // Each size maps to one format: adaptive keeps its width, and custom keeps its width
            // and height.
            return when (this) {
                AdSize.LARGE -> AdFormat.LARGE_UNIFIED
                AdSize.BANNER -> AdFormat.UNIFIED
                AdSize.LEADERBOARD -> AdFormat.LEADERBOARD_UNIFIED
                is AdSize.ADAPTIVE -> AdFormat.ADAPTIVE_UNIFIED(width)
                AdSize.RECTANGLE -> AdFormat.RECTANGLE_UNIFIED
                is AdSize.CUSTOM -> AdFormat.CUSTOM_UNIFIED(width, height)
            }
        }

        /**
         * Cache Native ad.
         * @param activity The [Activity] of the ad.
         * @param callOnAdLoaded The callback when ad is loaded.
         */
        internal fun cacheNativeAd(activity: Activity, callOnAdLoaded: () -> Unit = {}) {
            val ssps = CrackleSdk.sspMap.value ?: return
            val supportedSsps = ssps.filter { it.value.isNativeAdSupported }
            // If no SSP supports native ads, callOnAdLoaded is never invoked.
            if (supportedSsps.isEmpty()) return
            val adUnit =
                CrackleSdk.adUnits.adUnitInfo.firstOrNull { it.adFormat == AdFormat.NATIVE }
                    ?: return
            // The index is shared with cacheUnifiedAd and is reduced modulo the current list size
            // before use, so it stays valid if the SSP list shrinks. With 3 SSPs and sspIndex 5,
            // this load uses entry 2 and leaves sspIndex at 3.
            sspIndex %= supportedSsps.size
            val ssp = supportedSsps.entries.toTypedArray()[sspIndex++].value
            val adUnitKey = Constant.getAdUnitId(adUnit, ssp.name)
            if (adUnitKey.isNotEmpty()) {
                // A failed load re-enters this method, and because sspIndex has already advanced,
                // the retry goes to the next supporting SSP.
                fun callOnAdFailed() {
                    cacheNativeAd(activity, callOnAdLoaded)
                }
                ssp.loadNativeAd(
                    activity,
                    adUnitKey,
                    createAdListener(
                        callOnAdLoaded = callOnAdLoaded,
                        callOnAdFailed = ::callOnAdFailed,
                        adUnit = adUnitKey
                    )
                )
            } else {
                // This SSP has no ad unit id for the format, so it is skipped and the next SSP is
                // tried after one second, on the main thread. This path does not touch the retry or
                // backoff counters.
                Constant.mainHandler.postAtTime(
                    { cacheNativeAd(activity, callOnAdLoaded) },
                    callOnAdLoaded,
                    SystemClock.uptimeMillis() + 1000L
                )
            }
        }

        /**
         * Cache Unified ad.
         * @param activity The [Activity] of the ad.
         * @param adFormat The [AdFormat]s of the ad.
         * @param callOnAdLoaded The callback when ad is loaded.
         */
        internal fun cacheUnifiedAd(
            activity: Activity,
            adFormat: List<AdFormat>,
            callOnAdLoaded: () -> Unit = {},
        ) {
            val ssps = CrackleSdk.sspMap.value ?: return
            if (ssps.isEmpty()) return
            // Adaptive and custom formats carry dimensions, so they are matched by type against a
            // zero-sized entry. Only the first requested format selects the ad unit.
            val adUnit = CrackleSdk.adUnits.adUnitInfo.firstOrNull {
                (adFormat[0] is AdFormat.ADAPTIVE_UNIFIED && it.adFormat == AdFormat.ADAPTIVE_UNIFIED(0)) ||
                    (adFormat[0] is AdFormat.CUSTOM_UNIFIED && it.adFormat == AdFormat.CUSTOM_UNIFIED(0, 0)) ||
                    it.adFormat == adFormat[0]
            } ?: return
            sspIndex %= ssps.size
            val ssp = ssps.entries.elementAt(sspIndex++).value
            val adUnitKey = Constant.getAdUnitId(adUnit, ssp.name)
            if (adUnitKey.isNotEmpty()) {
                fun callOnAdFailed() { cacheUnifiedAd(activity, adFormat, callOnAdLoaded) }
                ssp.loadUnifiedAd(
                    activity,
                    adUnitKey,
                    adFormat,
                    createAdListener(
                        callOnAdLoaded = callOnAdLoaded,
                        callOnAdFailed = ::callOnAdFailed,
                        adUnit = adUnitKey
                    )
                )
            } else {
                Constant.mainHandler.postAtTime(
                    { cacheUnifiedAd(activity, adFormat, callOnAdLoaded) },
                    callOnAdLoaded,
                    SystemClock.uptimeMillis() + 1000L
                )
            }
        }

        private fun createAdListener(
            callOnAdLoaded: () -> Unit,
            callOnAdFailed: () -> Unit,
            adUnit: String
        ): CrackleAdViewAdListener {
            return object : CrackleAdViewAdListener {
                override fun onAdLoaded() {
                    // Any success clears both counters, so the next failure round starts again
                    // with immediate retries and the shortest backoff.
                    failureCount = 0
                    backoffCount = 0
                    callOnAdLoaded()
                }

                /**
                 * The first maxRetryAttempt failures retry at once. The next failure resets the
                 * count, raises backoffCount and schedules one delayed retry. Only that failure
                 * reaches the shared listener.
                 */
                override fun onAdFailedToLoad(adsError: AdsError) {
                    failureCount++
                    if (failureCount <= Constant.maxRetryAttempt) {
                        callOnAdFailed()
                    } else {
                        failureCount = 0
                        backoffCount++
                        // Tagged with callOnAdLoaded, so that a loader's destroy cancels the
                        // retries of its own requests.
                        Constant.handler.postAtTime(
                            { callOnAdFailed() },
                            callOnAdLoaded,
                            SystemClock.uptimeMillis() + Constant.getExponentialTimeInMillis(backoffCount)
                        )
                        sharedAdListener?.onAdFailedToLoad(adsError)
                    }
                    // Every failure is logged, including ones that are retried.
                    Constant.logAdFailedEvent(adsError, adUnit)
                }

                override fun onAdClicked() {
                    sharedAdListener?.onAdClicked()
                }
            }
        }
    }

    private lateinit var runnable: Runnable

    /**
     * Loads ad for the [Activity].
     */
    fun loadAd() {
        // Having both callbacks means unified ads, only the native callback means native ads, and
        // only the view callback means banner views. With neither, loading does nothing.
        when {
            nativeCallback != null -> {
                if (adViewCallback != null) {
                    loadFunction = {
                        loadUnifiedAd(nativeCallback, adViewCallback)
                    }
                } else {
                    loadFunction = {
                        loadNativeAd(nativeCallback)
                    }
                }
            }

            adViewCallback != null -> {
                loadFunction = {
                    val view = CrackleAdView(activity)
                    view.setAdSizes(*adSizes.toTypedArray())
                    view.loadAd(activity)
                    adViewCallback.invoke(view)
                }
            }

            else -> {
                loadFunction = {}
            }
        }
        // The chosen load is kept in loadFunction so each refresh repeats it.
        loadFunction()
    }

    /**
     * Starts auto refresh rate.
     * @param second The time interval to refresh ad in seconds.
     */
    fun startRefreshRate(second: Int) {
        // Intervals under 30 seconds are rejected. For example, 45 seconds gives a delay of 45000
        // ms.
        if (second >= Constant.MIN_REFRESH_RATE_IN_SEC) {
            // Any earlier refresh chain is cancelled so that only one chain runs per loader.
            cancelRefresh()
            val refreshTime = second * Constant.CONVERT_SEC_TO_MS
            runnable = Runnable {
                loadFunction()
                // The runnable reposts itself, so refreshing continues until cancelRefresh removes
                // it.
                handler.postDelayed(runnable, refreshTime)
            }
            handler.postDelayed(runnable, refreshTime)
        } else {
            throw IllegalArgumentException(activity.resources.getString(R.string.banner_refresh_rate_txt))
        }
    }

    /**
     * The default is a no-op, so a refresh started before loadAd loads nothing.
     */
    private var loadFunction: () -> Unit = {}

    /**
     * Pause refresh rate.
     */
    fun pauseRefreshRate() {
        cancelRefresh()
    }

    /**
     * Stops refreshing and destroys the current ad.
     */
    fun destroy() {
        pauseRefreshRate()
        handler.removeCallbacksAndMessages(reloadAd)
        Constant.handler.removeCallbacksAndMessages(reloadAd)
        destroyCachedAd(currentAd)
    }

    /**
     * Native ad to be loaded.
     *
     * @param nativeCallback The callback which returns [CrackleNativeAd].
     */
    private fun loadNativeAd(nativeCallback: (CrackleNativeAd) -> Unit) {
        // The order matters here: the previous ad is destroyed before the new one is handed out,
        // and the entry is removed so it is never served twice. The cache is refilled only when no
        // native entry remains.
        val cacheAd = CrackleSdk.cacheAd.find { it.adFormat == AdFormat.NATIVE }
        if (cacheAd != null) {
            sharedAdListener?.onAdLoaded()
            destroyCachedAd(currentAd)
            nativeCallback.invoke(cacheAd.ad as CrackleNativeAd)
            CrackleSdk.cacheAd.remove(cacheAd)
            currentAd = cacheAd
            attempts = 0
            if (!hasNativeCachedAd()) {
                cacheNativeAd(activity)
            }
        } else {
            // When nothing is cached, the loader waits up to three one-second polls (attempts 0 to
            // 2) for background caching. If the format is not a placement, it skips the wait and
            // requests an ad directly, then reloads when that request succeeds.
            if (attempts > Constant.MAX_LOAD_ATTEMPTS || !CrackleSdk.placements.contains(AdFormat.NATIVE)) {
                attempts = 0
                cacheNativeAd(activity, reloadAd)
            } else {
                handler.postAtTime({
                    attempts++
                    loadNativeAd(nativeCallback)
                }, reloadAd, SystemClock.uptimeMillis() + Constant.MAX_LOAD_DELAY_IN_MS)
            }
        }
    }

    /**
     * Loads unified ad.
     * @param nativeCallback The callback which returns [CrackleNativeAd].
     * @param adViewCallback The callback which returns [CrackleAdView].
     */
    private fun loadUnifiedAd(
        nativeCallback: (CrackleNativeAd) -> Unit,
        adViewCallback: (CrackleAdView) -> Unit
    ) {
        if (adSizes.isEmpty()) {
            throw IllegalArgumentException(activity.resources.getString(R.string.banner_ad_size_txt))
        }
        // Only the first size decides which cache entry to take, but all sizes are passed on when
        // caching.
        val adFormat = adSizes[0].toAdFormat()
        val cacheAd = CrackleSdk.cacheAd.find { it.adFormat == adFormat }
        if (cacheAd != null) {
            sharedAdListener?.onAdLoaded()
            destroyCachedAd(currentAd)
            val adReturned = cacheAd.ad
            // A cached unified ad is either a CrackleNativeAd or a View, and each kind goes to its
            // own callback.
            if (adReturned is CrackleNativeAd) {
                nativeCallback.invoke(adReturned)
            } else {
                val view = CrackleAdView(activity)
                view.removeAllViews()
                view.addView(adReturned as View)
                adViewCallback.invoke(view)
            }
            CrackleSdk.cacheAd.remove(cacheAd)
            currentAd = cacheAd
            attempts = 0
            if (!hasUnifiedCachedAd()) {
                cacheUnifiedAd(activity, adSizes.map { it.toAdFormat() })
            }
        } else {
            // This uses the same waiting rule as loadNativeAd, keyed on the first size's format.
            if (attempts > Constant.MAX_LOAD_ATTEMPTS || !CrackleSdk.placements.contains(adSizes[0].toAdFormat())) {
                attempts = 0
                cacheUnifiedAd(activity, adSizes.map { it.toAdFormat() }, reloadAd)
            } else {
                handler.postAtTime({
                    attempts++
                    loadUnifiedAd(nativeCallback, adViewCallback)
                }, reloadAd, SystemClock.uptimeMillis() + Constant.MAX_LOAD_DELAY_IN_MS)
            }
        }
    }

    private var attempts = 0

    private var currentAd: CacheAd? = null

    /**
     * This handler is shared, so removing callbacks targets only this loader's runnable. It is the
     * main thread's, so the app gets its ads and views there.
     */
    private val handler: Handler = Constant.mainHandler

    /**
     * Loads again once this loader's cache request has cached its ad. The request's pending
     * retries and this loader's polls carry it as their token, so destroy can cancel them.
     */
    private val reloadAd: () -> Unit = { loadFunction() }

    private fun destroyCachedAd(cacheAd: CacheAd?) {
        if (cacheAd != null) {
            if (cacheAd.ad is CrackleNativeAd) {
                CrackleSdk.sspMap.value?.get(cacheAd.ssp)
                    ?.destroyNativeAd(cacheAd.ad)
            } else {
                // A fresh view is created only to call destroyAd on the cached entry.
                CrackleAdView(activity).destroyAd(cacheAd)
            }
        }
    }

    private fun hasNativeCachedAd(): Boolean {
        return CrackleSdk.cacheAd.any { it.adFormat == AdFormat.NATIVE }
    }

    private fun hasUnifiedCachedAd(): Boolean {
        return CrackleSdk.cacheAd.any { it.adFormat == adSizes[0].toAdFormat() }
    }

    private fun cancelRefresh() {
        // The runnable exists only after startRefreshRate has been called.
        if (::runnable.isInitialized) {
            handler.removeCallbacks(runnable)
        }
    }

    /**
     * Builder for Crackle ad loader.
     *
     * @param activity The [Activity] of the ad.
     */
    class Builder(private val activity: Activity) {

        private var adSizes: List<AdSize> = listOf()
        private var nativeCallback: ((CrackleNativeAd) -> Unit)? = null
        private var adViewCallback: ((CrackleAdView) -> Unit)? = null

        /**
         * For Native Ads
         * @param callback The callback which returns [CrackleNativeAd].
         * @return The [Builder].
         */
        fun forNativeAd(
            callback: (CrackleNativeAd) -> Unit
        ): Builder {
            this.nativeCallback = callback
            return this
        }

        /**
         * For Crackle Ad View
         * @param callback The callback which returns [CrackleAdView].
         * @param adSizes The [AdSize]s of the ad.
         * @return The [Builder].
         */
        fun forCrackleAdView(
            callback: (CrackleAdView) -> Unit,
            vararg adSizes: AdSize
        ): Builder {
            this.adViewCallback = callback
            // Each call replaces the earlier sizes. Setting both callbacks produces a unified
            // loader, which throws on load if no sizes were given.
            this.adSizes = adSizes.toList()
            return this
        }

        /**
         * Builds the ad loader.
         * @return The [CrackleAdLoader].
         */
        fun build(): CrackleAdLoader {
            return CrackleAdLoader(
                activity,
                adSizes,
                nativeCallback,
                adViewCallback
            )
        }
    }
}
