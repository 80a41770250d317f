package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.core.data.cache.model.CacheAd
import tech.jalvalor.core_sdk.core.domain.extension.convertToAdSize
import tech.jalvalor.core_sdk.core.domain.utils.Constant
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * A specialized view for displaying banner ads with Crackle SDK integration.
 * Supports various ad sizes including adaptive, custom, banner, large banner, leaderboard, and rectangle formats.
 * Handles ad loading, refreshing, and caching automatically.
 */
class CrackleAdView : FrameLayout {

    /**
     * Constructor for creating the view in code.
     * @param context The context the view runs in
     */
    constructor(context: Context) : super(context) {
        // Without XML attributes, sizes must come from setAdSizes before loadAd.
        readAttributes(null)
    }

    /**
     * Secondary constructor for XML inflation.
     * @param context The context the view runs in
     * @param attrs XML attributes for configuring the ad view
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs)
    }

    /**
     * Secondary constructor for XML inflation with default style.
     * @param context The context the view runs in
     * @param attrs XML attributes for configuring the ad view
     * @param defStyleAttr Default style attributes
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        readAttributes(attrs)
    }

    /**
     * These counters are shared by every CrackleAdView, so retries and rotation in one view affect
     * the others.
     */
    companion object {
        /**
         * Global listener for banner ad events across all instances.
         */
        private var listener: CrackleAdViewAdListener? = null

        /**
         * Current index for rotating between available SSPs.
         */
        private var rotationIndex: Int = 0

        /**
         * Counter for tracking retry attempts when ad loading fails.
         */
        private var retryCount: Int = 0

        /**
         * Counter for tracking failure cycles to implement exponential backoff.
         */
        private var failureCycles = 0

        /**
         * Sets the global listener for banner ad events.
         * @param listener The listener to notify
         */
        fun setListener(listener: CrackleAdViewAdListener) {
            Companion.listener = listener
        }

        /**
         * Converts a CrackleSDK AdSize to the corresponding internal AdFormat.
         * @return The corresponding AdFormat
         */
        private fun AdSize.toAdFormat(): AdFormat {
            return when (this) {
                is AdSize.ADAPTIVE -> AdFormat.ADAPTIVE_BANNER(width)
                AdSize.BANNER -> AdFormat.BANNER
                is AdSize.CUSTOM -> AdFormat.CUSTOM_BANNER(width, height)
                AdSize.LARGE -> AdFormat.LARGE_BANNER
                AdSize.LEADERBOARD -> AdFormat.LEADERBOARD_BANNER
                AdSize.RECTANGLE -> AdFormat.RECTANGLE_BANNER
            }
        }

        /**
         * Caches banner ads for the specified format from available SSPs.
         * Implements retry logic with exponential backoff on failure and rotates between SSPs.
         * @param activity The activity context for ad loading
         * @param adFormat List of ad formats to cache (the first one selects the ad unit)
         * @param callOnAdLoaded Callback to execute when ad is successfully loaded
         */
        internal fun cacheAd(
            activity: Activity,
            adFormat: List<AdFormat>,
            callOnAdLoaded: () -> Unit = {}
        ) {
            // With no SSP map, an empty map or no matching ad unit, nothing is loaded and no retry
            // is scheduled.
            CrackleSdk.sspMap.value?.let { sspMap ->
                if (sspMap.isEmpty()) return
                // Adaptive and custom requests match the ad unit configured with zero dimensions,
                // whatever width or height was asked for; other formats must match exactly. Only
                // the first format picks the unit.
                val adUnitInfo = CrackleSdk.adUnits.adUnitInfo.find {
                    (adFormat[0] is AdFormat.ADAPTIVE_BANNER && it.adFormat == AdFormat.ADAPTIVE_BANNER(0)) ||
                        (adFormat[0] is AdFormat.CUSTOM_BANNER && it.adFormat == AdFormat.CUSTOM_BANNER(
                            0,
                            0
                        )) ||
                        it.adFormat == adFormat[0]
                } ?: return

                // Ensure rotationIndex is within bounds by applying modulo
                rotationIndex %= sspMap.size
                // The post-increment moves each call, including each retry, to the next SSP. With
                // 3 SSPs and an index of 5, the modulo gives 2, the third SSP is used, and the
                // next call wraps to 0.
                val ssp = sspMap.values.elementAt(rotationIndex++)
                val adUnitId = Constant.getAdUnitId(adUnitInfo, ssp.name)

                if (adUnitId.isNotEmpty()) {
                    ssp.loadBannerAd(
                        activity,
                        adUnitId,
                        adFormat,
                        object : CrackleAdViewAdListener {

                            override fun onAdLoaded() {
                                // Success resets both counters, so the next failure starts again
                                // from the shortest delay.
                                retryCount = 0
                                failureCycles = 0
                                callOnAdLoaded.invoke()
                            }

                            override fun onAdFailedToLoad(adsError: AdsError) {
                                retryCount += 1

                                // Failures retry at once on the next SSP until the count passes
                                // maxRetryAttempt. With a limit of 2, the first two failures retry
                                // and the third starts a delayed cycle.
                                if (retryCount <= Constant.maxRetryAttempt) {
                                    cacheAd(activity, adFormat, callOnAdLoaded)
                                } else {
                                    // Resetting here lets the delayed cycle get a full set of
                                    // immediate retries, while failureCycles keeps growing so each
                                    // later delay is longer.
                                    retryCount = 0
                                    failureCycles++
                                    // Tagged with callOnAdLoaded, so that a view's destroy cancels
                                    // the retries of its own requests.
                                    Constant.handler.postAtTime(
                                        { cacheAd(activity, adFormat, callOnAdLoaded) },
                                        callOnAdLoaded,
                                        SystemClock.uptimeMillis() + Constant.getExponentialTimeInMillis(failureCycles)
                                    )
                                    // The global listener hears only about a failure that ends a
                                    // cycle, not about each retry.
                                    listener?.onAdFailedToLoad(adsError)
                                }
                                Constant.logAdFailedEvent(adsError, adUnitId)
                            }

                            override fun onAdClicked() {
                                listener?.onAdClicked()
                            }
                        }
                    )
                } else {
                    // An empty ad unit id is retried every second on the main thread, without
                    // touching retryCount or the backoff.
                    Constant.mainHandler.postAtTime(
                        { cacheAd(activity, adFormat, callOnAdLoaded) },
                        callOnAdLoaded,
                        SystemClock.uptimeMillis() + 1000
                    )
                }
            }
        }

        /**
         * Executes periodic ad refresh at specified intervals.
         * Loads a new ad and sets up the next refresh timer.
         * @param refreshRate Refresh interval in milliseconds
         */
        private fun CrackleAdView.refreshAd(refreshRate: Long) {
            activity?.let { loadAd(it) }
            // Re-posting the same runnable keeps the chain stoppable through
            // removeCallbacks(refreshRunnable).
            postDelayed(refreshRunnable, refreshRate)
        }

    }

    private var adSizes = mutableListOf<AdSize>()

    private var activity: Activity? = null

    private var loadAttempts = 0

    /**
     * Retries loading the ad when the cache misses
     */
    private fun retryLoad(activity: Activity) {
        loadAttempts += 1
        loadAd(activity)
    }

    private lateinit var loadRunnable: Runnable

    /**
     * Runnable for periodic ad refresh
     */
    private lateinit var refreshRunnable: Runnable

    private var cachedAd: CacheAd? = null

    /**
     * Loads again once this view's cache request has cached an ad. The request's pending retries
     * carry it as their token, so destroy can cancel them.
     */
    private val reloadAd: () -> Unit = { activity?.let { loadAd(it) } }

    /**
     * Loads a banner ad into this view. First attempts to use a cached ad,
     * then caches a new ad if needed. Retries after a delay
     * when ads are not available in cache.
     * @param activity The activity context for ad loading
     */
    fun loadAd(activity: Activity) {
        require(adSizes.isNotEmpty()) {
            activity.resources.getString(R.string.banner_ad_size_txt)
        }
        this.activity = activity
        val adResponse = CrackleSdk.cacheAd.find { it.adFormat == adSizes[0].toAdFormat() }

        if (adResponse != null) {
            listener?.onAdLoaded()
            // The previous ad is destroyed before the view is replaced, and cachedAd then tracks
            // the new one.
            destroyAd(cachedAd)
            removeAllViews()
            addView(adResponse.ad as View)
            // The entry is taken out of the shared cache so no other view shows the same ad.
            CrackleSdk.cacheAd.remove(adResponse)
            cachedAd = adResponse
            loadAttempts = 0

            // Refill only when no other entry of this format is left.
            if (!isAdCached()) {
                cacheAd(activity, adSizes.map { it.toAdFormat() })
            }
        } else {
            // The retry runs while loadAttempts is 0, 1 and 2, which gives three retries one
            // second apart, and only for formats listed in placements. After that the ad is cached
            // directly.
            if (loadAttempts <= Constant.MAX_LOAD_ATTEMPTS && CrackleSdk.placements.contains(adSizes[0].toAdFormat())) {
                postDelayed(Runnable { retryLoad(activity) }.also {
                    loadRunnable = it
                }, Constant.MAX_LOAD_DELAY_IN_MS)
            } else {
                // Reset so that the next cache miss gets the full retry window again.
                loadAttempts = 0
                // Once an ad is cached, loadAd runs again so the new entry is taken from the
                // cache.
                cacheAd(activity, adSizes.map { it.toAdFormat() }, reloadAd)
            }
        }
    }

    /**
     * Starts automatic refresh of the banner ad at specified intervals.
     * @param refreshRate Refresh interval in seconds (minimum 30 seconds)
     * @throws IllegalArgumentException if refreshRate is less than 30 seconds
     */
    fun startRefreshRate(refreshRate: Int) {
        // The rate is in seconds, so 45 becomes 45000 ms.
        require(refreshRate >= Constant.MIN_REFRESH_RATE_IN_SEC) {
            resources.getString(R.string.banner_refresh_rate_txt)
        }
        // Cancel first so only one refresh chain runs per view.
        cancelRefresh()
        (refreshRate * Constant.CONVERT_SEC_TO_MS).let { refreshTimeMillis ->
            Runnable { refreshAd(refreshTimeMillis) }.also {
                refreshRunnable = it
            }.let {
                postDelayed(it, refreshTimeMillis)
            }
        }
    }

    /**
     * Pauses both ad refresh and retry timers.
     */
    fun pauseRefreshRate() {
        cancelRefresh()
        // loadRunnable exists only after a retry has been scheduled.
        if (::loadRunnable.isInitialized) removeCallbacks(loadRunnable)
    }

    /**
     * Destroys the currently displayed ad and stops all pending operations.
     */
    fun destroy() {
        pauseRefreshRate()
        Constant.handler.removeCallbacksAndMessages(reloadAd)
        Constant.mainHandler.removeCallbacksAndMessages(reloadAd)
        destroyAd(cachedAd)
    }

    /**
     * Configures the ad sizes to be used for this ad view.
     * @param adSizes Variable number of AdSize values
     * @throws IllegalArgumentException if adSizes array is empty
     */
    fun setAdSizes(vararg adSizes: AdSize) {
        require(adSizes.isNotEmpty()) { resources.getString(R.string.banner_ad_size_txt) }
        // Inserting at index 0 puts code-set sizes ahead of XML sizes, and adSizes[0] drives every
        // lookup. Repeated calls accumulate.
        this.adSizes.addAll(0, adSizes.toList())
    }

    /**
     * Destroys a cached ad if it exists.
     * @param adResponse The cached ad to destroy
     */
    internal fun destroyAd(adResponse: CacheAd?) {
        adResponse?.let {
            CrackleSdk.sspMap.value?.get(it.ssp)?.destroyBannerAd(this)
        }
    }

    /**
     * Reads and processes XML attributes to configure ad sizes.
     * @param attrs The XML attributes from the layout resource, or null when created in code
     */
    private fun readAttributes(attrs: AttributeSet?) {
        // A null attrs is accepted, and the typed array is recycled once the sizes are read.
        context
            .obtainStyledAttributes(
                attrs,
                R.styleable.CrackleAdView
            )
            .also { typedArray ->
                typedArray
                    .getString(R.styleable.CrackleAdView_adSize)
                    ?.let { adSizes ->
                        adSizes
                            .split(",")
                            .map { adSize -> adSize.convertToAdSize() }
                            .let { convertedAdSizes ->
                                this.adSizes.addAll(convertedAdSizes)
                            }
                    }
            }.recycle()
    }

    /**
     * Checks if an ad for the current ad format exists in the cache.
     * @return true if a cached ad is available for the current format
     */
    private fun isAdCached() =
        CrackleSdk.cacheAd.any { it.adFormat == adSizes[0].toAdFormat() }

    /**
     * Cancels any scheduled refresh runnable for this ad view.
     */
    private fun cancelRefresh() {
        if (::refreshRunnable.isInitialized) {
            removeCallbacks(refreshRunnable)
        }
    }

}
