/*
 * Loads, caches and shows rewarded interstitial ads through the SDK-wide CrackleSdk.cacheAd list,
 * with all state held in this companion object and shared by every caller. loadAd and the internal
 * cacheAd pick the next SSP that supports the format, and a successful load is reported through
 * adListener. showAd takes the first cached ad of this format, hands it to its SSP and removes it
 * from the cache. Each display is timestamped, so cacheAd can hold back new loads once the
 * frequency cap is reached. Failed loads are retried at once a limited number of times, then again
 * after an exponential delay.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.domain.utils.Constant
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class CrackleRewardedInterstitialAd {
    
    companion object {
        // Frequency control variables
        private var frequencyCapCount = Constant.DEFAULT_FREQ_CAP_AD_COUNT
        /**
         * Kept in milliseconds; setFrequencyCapping(2, 60) stores 60 * CONVERT_SEC_TO_MS here.
         */
        private var frequencyCapIntervalMillis = Constant.DEFAULT_FREQ_CAP_TIME_INTERVAL
        /**
         * Appended in onAdDisplayed, so the list stays in display order and its first entry is the
         * oldest; cacheAd prunes it.
         */
        private val shownTimestamps = mutableListOf<Long>()

        // Ad listeners
        private var adListener: CrackleAdListener? = null
        private var userRewardListener: CrackleUserRewardListener? = null

        // Retry and SSP rotation variables
        private var retryAttempt = 0
        /**
         * Number of exhausted retry cycles, which sets the backoff delay; only a successful load
         * resets it.
         */
        private var retryCycle = 0
        /**
         * Holds the position of the next SSP to try in the filtered list.
         */
        private var sspIndex = 0

        /**
         * Load rewarded interstitial ad (caches the ad for later use)
         * @param activity Activity context for loading the ad
         */
        fun loadAd(activity: Activity) {
            val cachedAd =
                CrackleSdk.cacheAd.firstOrNull { it.adFormat == AdFormat.REWARDED_INTERSTITIAL }
            // A cached ad is reported at once; only without one is another load requested.
            if (cachedAd != null) adListener?.onAdLoaded()
            else cacheAd(activity) { adListener?.onAdLoaded() }
        }

        /**
         * Show rewarded interstitial ad to the user
         * @param activity Activity context for showing the ad
         * @param listener Listener for reward events
         */
        fun showAd(
            activity: Activity,
            listener: CrackleUserRewardListener
        ) {
            // The wrapper from createUserRewardListener reads this field when a reward arrives, so
            // rewards from any loaded ad go to the most recent listener.
            userRewardListener = listener
            val crackleAd =
                CrackleSdk.cacheAd.firstOrNull { it.adFormat == AdFormat.REWARDED_INTERSTITIAL }
            if (crackleAd != null) {
                // The third argument starts a fresh cacheAd with no onAdLoaded action.
                CrackleSdk.sspMap.value?.get(crackleAd.ssp)?.showRewardedInterstitialAd(
                    activity,
                    crackleAd.ad,
                    { cacheAd(activity) },
                    createUserRewardListener()
                )
                // Removing the entry keeps the same ad from being shown twice and makes isReady
                // false until another load succeeds.
                CrackleSdk.cacheAd.remove(crackleAd)
            }
        }

        /**
         * Check if a rewarded interstitial ad is ready to be shown
         * @return Boolean indicating if ad is ready
         */
        fun isReady(): Boolean {
            return CrackleSdk.cacheAd.any { it.adFormat == AdFormat.REWARDED_INTERSTITIAL }
        }

        /**
         * Set frequency capping for rewarded interstitial ads
         * @param count Number of ads to show within the time interval
         * @param timeIntervalInSec Time interval in seconds
         */
        fun setFrequencyCapping(count: Int, timeIntervalInSec: Int) {
            // A count of zero or less throws IllegalArgumentException; the interval is not
            // checked.
            require(count > 0) { "Frequency capping count must be greater than 0." }
            frequencyCapCount = count
            frequencyCapIntervalMillis = timeIntervalInSec * Constant.CONVERT_SEC_TO_MS
        }

        /**
         * Set ad listener for callbacks
         * @param listener Listener for ad events
         */
        fun setListener(listener: CrackleAdListener) {
            adListener = listener
        }

        internal fun cacheAd(activity: Activity, callOnAdLoaded: () -> Unit = {}) {
            // With a 60000 ms interval at time 100000, entries older than 40000 are dropped.
            shownTimestamps.removeIf { it < System.currentTimeMillis() - frequencyCapIntervalMillis }
            if (shownTimestamps.size >= frequencyCapCount) {
                // Wait until the oldest shown ad leaves the capping interval
                val firstTimestamp = shownTimestamps.firstOrNull()
                // With a cap of 2, timestamps [50000, 70000], now 100000 and interval 60000, the
                // wait is 60000 - 50000 = 10000 ms. After that the oldest display falls out of the
                // window.
                val waitTime = if (firstTimestamp != null) {
                    frequencyCapIntervalMillis - (System.currentTimeMillis() - firstTimestamp)
                } else 0L
                // The delayed load runs on an IO thread, and the cap is not checked again before
                // loading.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(waitTime)
                    loadCacheAd(activity, callOnAdLoaded)
                }
            } else {
                loadCacheAd(activity, callOnAdLoaded)
            }
        }

        private fun loadCacheAd(activity: Activity, callOnAdLoaded: () -> Unit = {}) {
            val sspList = CrackleSdk.sspMap.value?.entries?.filter { it.value.isRewardedInterstitialSupported }
            if (!sspList.isNullOrEmpty()) {
                val adUnitInfo =
                    CrackleSdk.adUnits.adUnitInfo.firstOrNull { it.adFormat == AdFormat.REWARDED_INTERSTITIAL }
                if (adUnitInfo != null) {
                    // Rotate through the supporting SSPs
                    val selectSsp = sspIndex % sspList.size
                    sspIndex = selectSsp + 1
                    val ssp = sspList[selectSsp].value
                    val adUnit = Constant.getAdUnitId(adUnitInfo, ssp.name)
                    // For an empty ad unit id, the load is retried after one second on the main
                    // thread, which moves on to the next SSP.
                    if (adUnit.isNotEmpty()) {
                        ssp.loadRewardedInterstitialAd(
                            activity,
                            adUnit,
                            createAdListener(activity, callOnAdLoaded, adUnit),
                            createUserRewardListener()
                        )
                    } else CoroutineScope(Dispatchers.Main).launch {
                        delay(1000)
                        loadCacheAd(activity, callOnAdLoaded)
                    }
                }
            }
        }

        private fun createAdListener(
            activity: Activity,
            callOnAdLoaded: () -> Unit = {},
            adUnit: String
        ): CrackleAdListener = object : CrackleAdListener {
            override fun onAdLoaded() {
                // A success ends the retry sequence, so the next failure starts again at attempt 1
                // with no backoff.
                retryAttempt = 0
                retryCycle = 0
                callOnAdLoaded()
            }

            override fun onAdFailedToLoad(adsError: AdsError) {
                // Up to maxRetryAttempt failures are retried at once through cacheAd, rotating
                // SSPs and respecting the cap. The next failure starts a new cycle with an
                // exponential delay, and only then is the app's listener told.
                retryAttempt++
                if (retryAttempt <= Constant.maxRetryAttempt) {
                    cacheAd(activity, callOnAdLoaded)
                } else {
                    retryAttempt = 0
                    retryCycle++
                    Constant.handler.postDelayed(
                        {
                            cacheAd(activity, callOnAdLoaded)
                        },
                        Constant.getExponentialTimeInMillis(retryCycle)
                    )
                    adListener?.onAdFailedToLoad(adsError)
                }
                // Every failure is logged with its ad unit, including those retried silently.
                Constant.logAdFailedEvent(adsError, adUnit)
            }

            override fun onAdFailedToShow(adsError: AdsError) {
                // A load starts only if no ad of this format is already cached.
                if (!isReady()) cacheAd(activity, callOnAdLoaded)
                adListener?.onAdFailedToShow(adsError)
            }

            override fun onAdDisplayed() {
                // This timestamp is what cacheAd counts against the frequency cap.
                shownTimestamps.add(System.currentTimeMillis())
                adListener?.onAdDisplayed()
            }

            override fun onAdDismissed() {
                if (!isReady()) cacheAd(activity, callOnAdLoaded)
                adListener?.onAdDismissed()
            }

            override fun onAdClicked() {
                adListener?.onAdClicked()
            }
        }

        private fun createUserRewardListener(): CrackleUserRewardListener = object : CrackleUserRewardListener {
            override fun onUserRewarded(crackleReward: CrackleReward) {
                // If showAd has never been called, the field is null and the reward is not
                // forwarded.
                userRewardListener?.onUserRewarded(crackleReward)
            }
        }
    }
}
