/*
 * Loads, caches and shows interstitial ads through the SSP adapters in CrackleSdk.sspMap, with all
 * state held in one companion object shared by every call. loadAd reports a cached ad at once or
 * starts cacheAd, which drops display timestamps outside the capping window and, if the cap is
 * reached, waits before calling loadSspAd. loadSspAd picks SSPs round-robin and attaches a
 * listener that counts consecutive failures, retrying at once up to Constant.maxRetryAttempt and
 * then with a delay that grows with retryRound. Showing removes the ad from the cache, and
 * completion, dismissal or a show failure starts the next cacheAd.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.domain.utils.Constant
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * The `CrackleInterstitialAd` class manages interstitial ad operations,
 * including loading, caching, and displaying ads.
 *
 * 1. Optional - frequency capping - [setFrequencyCapping].
 * 2. Set listener to receive ad events - [setListener].
 * 3. Load ad - [loadAd].
 * 4. Show ad - [showAd].
 * 5. Check if ad is ready - [isReady].
 */
class CrackleInterstitialAd {

    companion object {
        private var listener: CrackleAdListener? = null
        /**
         * Together with frequencyIntervalMillis, allows at most this many displays inside one
         * interval before loading pauses.
         */
        private var frequencyCount: Int = Constant.DEFAULT_FREQ_CAP_AD_COUNT
        private var frequencyIntervalMillis: Long = Constant.DEFAULT_FREQ_CAP_TIME_INTERVAL
        /**
         * Display times in ms, appended in onAdDisplayed, so the first entry is the oldest.
         */
        private val displayTimestamps = mutableListOf<Long>()
        /**
         * Round-robin cursor into the SSP entries; it advances on every load attempt, including
         * failed ones.
         */
        private var sspIndex: Int = 0
        /**
         * failureCount counts consecutive failures in the current round; retryRound selects the
         * backoff delay.
         */
        private var failureCount = 0
        private var retryRound = 0

        /**
         * Loads an interstitial ad.
         */
        fun loadAd(activity: Activity) {
            // A cached interstitial is reported as loaded without starting a new load.
            val cachedAd = CrackleSdk.cacheAd.find { it.adFormat == AdFormat.INTERSTITIAL }
            if (cachedAd != null) {
                listener?.onAdLoaded()
            } else {
                // The app listener's onAdLoaded fires only once the SSP load succeeds.
                cacheAd(activity) { listener?.onAdLoaded() }
            }
        }

        /**
         * Shows the cached interstitial ad.
         */
        fun showAd(activity: Activity) {
            CrackleSdk.cacheAd.find { it.adFormat == AdFormat.INTERSTITIAL }?.let { ad ->
                CrackleSdk.sspMap.value?.get(ad.ssp)?.showInterstitialAd(activity, ad.ad) {
                    // Refills the cache after the show callback runs.
                    cacheAd(activity)
                }
                // The ad leaves the cache even when sspMap has no adapter for ad.ssp, so it is
                // never shown twice.
                CrackleSdk.cacheAd.remove(ad)
            }
        }

        /**
         * Checks if an interstitial ad is ready.
         */
        fun isReady(): Boolean =
            CrackleSdk.cacheAd.any { it.adFormat == AdFormat.INTERSTITIAL }

        /**
         * Sets frequency capping for interstitial ads.
         */
        fun setFrequencyCapping(count: Int, timeIntervalInSec: Int) {
            require(count > 0) { "Frequency capping count must be greater than 0." }
            frequencyCount = count
            frequencyIntervalMillis = timeIntervalInSec * Constant.CONVERT_SEC_TO_MS
        }

        /**
         * Sets the ad listener.
         */
        fun setListener(listener: CrackleAdListener) {
            this.listener = listener
        }

        /**
         * Caches an interstitial ad, respecting frequency capping.
         */
        internal fun cacheAd(activity: Activity, callOnAdLoaded: () -> Unit = {}) {
            // Only displays inside the current window count toward the cap.
            displayTimestamps.removeIf { it < System.currentTimeMillis() - frequencyIntervalMillis }

            // Example: cap 2 per 60000 ms, displays at 10000 and 40000, now 50000: both stay, so
            // delayTime = 60000 - (50000 - 10000) = 20000 ms, when the oldest leaves the window.
            if (displayTimestamps.size >= frequencyCount) {
                val delayTime = displayTimestamps.firstOrNull()?.let {
                    frequencyIntervalMillis - (System.currentTimeMillis() - it)
                } ?: 0L

                // loadSspAd then runs on an IO thread, not the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(delayTime)
                    loadSspAd(activity, callOnAdLoaded)
                }
            } else {
                loadSspAd(activity, callOnAdLoaded)
            }
        }

        /**
         * Loads an ad from the SSP (Supply-Side Platform).
         */
        private fun loadSspAd(activity: Activity, callOnAdLoaded: () -> Unit = {}) {
            // With no SSPs nothing loads and callOnAdLoaded never runs.
            val entries = CrackleSdk.sspMap.value?.entries?.takeIf { it.isNotEmpty() } ?: return
            CrackleSdk.adUnits.adUnitInfo.find { it.adFormat == AdFormat.INTERSTITIAL }?.let {
                // The modulo keeps the cursor valid if the map has shrunk.
                sspIndex %= entries.size
                // Example: with 3 entries and sspIndex 2 the third SSP is used, sspIndex becomes
                // 3, and the next call wraps it to 0.
                val ssp = entries.elementAt(sspIndex++).value
                val adUnit = Constant.getAdUnitId(it, ssp.name)

                if (adUnit.isNotEmpty()) {
                    ssp.loadInterstitialAd(activity, adUnit, createAdListener(activity, callOnAdLoaded, adUnit))
                }
                else {
                    // This SSP has no ad unit. Retry after 1 s on the main thread; sspIndex has
                    // already advanced, so the retry goes to the next SSP.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(1000L)
                        loadSspAd(activity, callOnAdLoaded)
                    }
                }
            }
        }

        /**
         * Creates an ad listener for handling ad events.
         */
        private fun createAdListener(
            activity: Activity,
            callOnAdLoaded: () -> Unit = {},
            adUnit: String
        ): CrackleAdListener = object : CrackleAdListener {
            override fun onAdLoaded() {
                // Success resets both counters, so later failures start again from immediate
                // retries.
                failureCount = 0
                retryRound = 0
                callOnAdLoaded()
            }

            override fun onAdFailedToLoad(adsError: AdsError) {
                // Each retry goes through cacheAd, so capping still applies and the rotation moves
                // to the next SSP.
                failureCount++
                if (failureCount <= Constant.maxRetryAttempt) {
                    cacheAd(activity, callOnAdLoaded)
                } else {
                    // After more than maxRetryAttempt failures, the app listener is told once per
                    // round and the next attempt waits for a delay based on retryRound.
                    failureCount = 0
                    retryRound++
                    Constant.handler.postDelayed({
                        cacheAd(activity, callOnAdLoaded)
                    }, Constant.getExponentialTimeInMillis(retryRound))
                    listener?.onAdFailedToLoad(adsError)
                }

                // Every failure is logged, including retried ones.
                Constant.logAdFailedEvent(adsError, adUnit)
            }

            override fun onAdFailedToShow(adsError: AdsError) {
                // Starts a new load only if no interstitial is already cached.
                if (!isReady()) cacheAd(activity, callOnAdLoaded)
                listener?.onAdFailedToShow(adsError)
            }

            override fun onAdDisplayed() {
                // Recording the display here is what counts it toward the frequency cap.
                displayTimestamps.add(System.currentTimeMillis())
                listener?.onAdDisplayed()
            }

            override fun onAdDismissed() {
                if (!isReady()) cacheAd(activity, callOnAdLoaded)
                listener?.onAdDismissed()
            }

            override fun onAdClicked() {
                listener?.onAdClicked()
            }
        }
    }
}
