package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.domain.utils.Constant
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class CrackleAppOpenAd {

    companion object {
        // Listener to get events of CrackleAppOpenAd
        private var listener: CrackleAdListener? = null

        // Frequency capping system
        private var frequencyCapCount: Int = Constant.DEFAULT_FREQ_CAP_AD_COUNT // Default: 10 calls
        private var frequencyCapIntervalMs: Long = Constant.DEFAULT_FREQ_CAP_TIME_INTERVAL // Default: 30 minutes in ms
        private var adDisplayTimes: MutableList<Long> = mutableListOf()

        // SSP rotation index for caching ads
        private var sspRotationIndex = 0

        private var failedLoadCount = 0
        private var retryLevel = 0

        /**
         * Load an App open ad from memory cache or create and load ad from appropriate SSP
         *
         * @param context Pass it from activity context
         */
        fun loadAd(context: Context) {
            val cachedAd = CrackleSdk.cacheAd.find { it.adFormat == AdFormat.APP_OPEN }
            if (cachedAd != null) {
                listener?.onAdLoaded()
            } else {
                cacheAd(context) {
                    // If caching is not maintained then load ad and notify caller
                    listener?.onAdLoaded()
                }
            }
        }

        /**
         * Show a App open ad created by CrackleSdk and cache
         * a new ad after ad is displayed or dismissed
         *
         * @param activity Pass it from activity context
         */
        fun showAd(activity: Activity) {
            val cachedAd = CrackleSdk.cacheAd.find { it.adFormat == AdFormat.APP_OPEN }
            if (cachedAd != null) {
                val ssp = CrackleSdk.sspMap.value?.get(cachedAd.ssp)
                ssp?.showAppOpenAd(activity, cachedAd.ad) {
                    // After showing ad there needs to be to cache a new ad
                    cacheAd(activity)
                }
                // Removing the ad once it is handed to the SSP keeps it from being shown twice and
                // makes isReady false while it is on screen.
                CrackleSdk.cacheAd.remove(cachedAd)
            }
        }

        /**
         * Check if is an App Open ad is loaded in cache memory
         *
         * @return Boolean | true if ad is loaded in cache memory else false
         */
        val isReady: Boolean
            get() = CrackleSdk.cacheAd.any { it.adFormat == AdFormat.APP_OPEN }

        /**
         * Set frequency capping for app open ads to avoid rapid successive calls
         *
         * @param count Maximum number of ad calls allowed in the time interval (default: 10)
         * @param timeIntervalInSec Time interval in seconds within which the count applies (default: 1800 seconds = 30 minutes)
         */
        fun setFrequencyCapping(count: Int, timeIntervalInSec: Int) {
            if (count > 0) {
                frequencyCapCount = count
                // Multiplying by the Long CONVERT_SEC_TO_MS keeps the product in Long; e.g. 1800
                // seconds becomes 1,800,000 ms.
                frequencyCapIntervalMs = timeIntervalInSec * Constant.CONVERT_SEC_TO_MS

            } else {
                // The count and interval set earlier stay in effect when this throws.
                throw IllegalArgumentException("Frequency capping count must be greater than 0.")
            }
        }

        /**
         * Define a listener to get event callback of CrackleAppOpenAd
         *
         * @param listener Listener to notify events of CrackleAppOpenAd ad
         */
        fun setListener(listener: CrackleAdListener) {
            this.listener = listener
        }

        /**
         * Caches an app open ad in the background.
         * If frequency cap is exceeded, delays ad loading until the frequency cap interval is over.
         *
         * @param context         Context of the app or activity
         * @param callOnAdLoaded  Optional callback to be invoked when an ad has been loaded
         */
        internal fun cacheAd(context: Context, callOnAdLoaded: () -> Unit = {}) {
            // Remove outdated entries from frequency capping list
            adDisplayTimes.removeIf { it < System.currentTimeMillis() - frequencyCapIntervalMs }

            // Check if the frequency capping limit has been exceeded
            if (adDisplayTimes.size >= frequencyCapCount) {
                // Display times are only appended in time order, so the first entry is the oldest
                // one still inside the window.
                val firstAdDisplayTime = adDisplayTimes.firstOrNull()

                // Calculate the delay time based on the oldest recorded ad time 
                // and the configured frequency capping interval
                val delayTime: Long = if (firstAdDisplayTime == null)
                    0L
                else
                    (frequencyCapIntervalMs - (System.currentTimeMillis() - firstAdDisplayTime))

                // Loading is deferred rather than dropped, so callOnAdLoaded still fires once the
                // window has room.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(delayTime)
                    loadCacheAd(context, callOnAdLoaded)
                }
                return
            }

            // Proceed to load an App Open ad if within the capping limit
            loadCacheAd(context, callOnAdLoaded)
        }

        /**
         * Loads and caches an App Open ad from the next available SSP using a rotating strategy
         *
         * @param context         Context used for loading the ad
         * @param callOnAdLoaded  Optional callback triggered when the ad is successfully loaded
         */
        private fun loadCacheAd(context: Context, callOnAdLoaded: () -> Unit = {}) {
            // Retrieve the full map of available SSPs
            val sspMap = CrackleSdk.sspMap.value?.toList() ?: return
            // Filter SSPs that support App Open ads
            val ssps = sspMap.filter { it.second.isAppOpenSupported }
            // Returns without scheduling a retry, so nothing is cached until cacheAd is called
            // again.
            if (ssps.isEmpty()) return

            // Find the matching App Open ad unit info
            val adUnitInfo =
                CrackleSdk.adUnits.adUnitInfo.find { it.adFormat == AdFormat.APP_OPEN }
                    ?: return

            // Wrap around the SSP list if index exceeds available SSPs
            if (sspRotationIndex >= ssps.size) {
                // The index is only incremented and never reset, so it can outrun a list that
                // shrank between calls; e.g. index 5 with 3 SSPs wraps to 2.
                sspRotationIndex %= ssps.size
            }

            // Select current SSP via rotation and increment index
            val sspPair = ssps[sspRotationIndex]
            val ssp = sspPair.second
            // The index advances before the load starts, so the next call (a retry included) moves
            // on to the next SSP even if this one fails.
            sspRotationIndex++

            // Get the ad unit ID for the selected SSP
            val adUnit = Constant.getAdUnitId(adUnitInfo, ssp.name)
            // An empty ad unit schedules another attempt after one second, which picks the next
            // SSP because the index has already advanced.
            if (adUnit.isNotEmpty()) {
                ssp.loadAppOpenAd(context, adUnit, createAdListener(context, callOnAdLoaded, adUnit))
            } else {
                // Delay and retry if ad unit is empty, on the main thread like the app's own loads
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1000)
                    loadCacheAd(context, callOnAdLoaded)
                }
            }
        }

        /**
         * Creates and returns a listener for observing the lifecycle of an App Open ad.
         *
         * 
         * @param context         Context used for reloading or triggering ad caching
         * @param callOnAdLoaded  Optional callback triggered when the ad is successfully loaded
         * @param adUnit          Ad unit identifier for which the ad is being observed
         *
         * @return CrackleAdListener instance to observe the ad lifecycle
         */
        private fun createAdListener(
            context: Context,
            callOnAdLoaded: () -> Unit = {},
            adUnit: String
        ): CrackleAdListener {
            return object : CrackleAdListener {

                override fun onAdLoaded() {
                    // Reset failure count and retry level on successful load
                    failedLoadCount = 0
                    // A success restarts both counters, so the next failure goes back to immediate
                    // retries.
                    retryLevel = 0

                    // Invoke external callback
                    callOnAdLoaded.invoke()
                }

                override fun onAdFailedToLoad(adsError: AdsError) {
                    // This counter is shared by every load, so failures from different SSPs add up
                    // toward the same retry threshold.
                    failedLoadCount++

                    if (failedLoadCount <= Constant.maxRetryAttempt) {
                        // Immediate retry if within retry threshold
                        cacheAd(context, callOnAdLoaded)
                    } else {
                        // Reset count and apply exponential backoff before retrying
                        failedLoadCount = 0
                        // Each exhausted batch of immediate retries raises the level, so the
                        // backoff delay grows until a load succeeds.
                        retryLevel++

                        val delay = Constant.getExponentialTimeInMillis(retryLevel)
                        Constant.handler.postDelayed({
                            cacheAd(context, callOnAdLoaded)
                        }, delay)
                        // The caller's listener hears about load failures only when backoff
                        // starts, not on each immediate retry.
                        listener?.onAdFailedToLoad(adsError)
                    }

                    // Log failure event
                    Constant.logAdFailedEvent(adsError, adUnit)
                }

                override fun onAdFailedToShow(adsError: AdsError) {
                    // Re-attempt caching if nothing is loaded
                    if (!isReady) {
                        cacheAd(context, callOnAdLoaded)
                    }

                    // Forward failure to external listener if available
                    listener?.onAdFailedToShow(adsError)
                }

                /**
                 * Only displays count toward the cap; loads and failures leave it unchanged.
                 */
                override fun onAdDisplayed() {
                    // Record the display time for frequency capping
                    adDisplayTimes.add(System.currentTimeMillis())

                    // Forward display callback to external listener
                    listener?.onAdDisplayed()
                }

                override fun onAdDismissed() {
                    // Preload the next ad if none is currently ready
                    if (!isReady) {
                        cacheAd(context, callOnAdLoaded)
                    }

                    // Notify external listener about dismissal
                    listener?.onAdDismissed()
                }

                override fun onAdClicked() {
                    // Notify external listener about ad click
                    listener?.onAdClicked()
                }
            }
        }

    }
}
