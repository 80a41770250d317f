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

class CrackleRewardedAd {
    companion object {
        private var adListener: CrackleAdListener? = null
        private var userRewardListener: CrackleUserRewardListener? = null
        private var frequencyCap = Constant.DEFAULT_FREQ_CAP_AD_COUNT
        private var frequencyIntervalMillis: Long = Constant.DEFAULT_FREQ_CAP_TIME_INTERVAL
        private val displayTimestamps = arrayListOf<Long>()
        private var sspRotationIndex = 0
        private var failedLoadCount = 0
        private var retryRound = 0

        /**
         * Loads an ad using the given activity.
         *
         * @param activity The [Activity] to use for loading the ad.
         */
        fun loadAd(activity: Activity) {
            val adObject = CrackleSdk.cacheAd.find { it.adFormat == AdFormat.REWARDED }
            if (adObject != null) {
                adListener?.onAdLoaded()
            } else {
                cacheAd(activity) { adListener?.onAdLoaded() }
            }
        }

        /**
         * Attempts to show a rewarded ad to the user.
         *
         * @param activity The [Activity] to use for showing the ad.
         * @param userRewardListener A [CrackleUserRewardListener] that is notified when the user
         * is rewarded.
         */
        fun showAd(activity: Activity, userRewardListener: CrackleUserRewardListener) {
            this.userRewardListener = userRewardListener
            val adObject =
                CrackleSdk.cacheAd.find { it.adFormat == AdFormat.REWARDED }
            adObject?.let { nonNullAdObject ->
                CrackleSdk.sspMap.value?.get(nonNullAdObject.ssp)?.showRewardedAd(
                    activity,
                    nonNullAdObject.ad,
                    { cacheAd(activity) }, createUserRewardListener()
                )
                // Removing the ad after showing means it is never shown twice, and isReady turns
                // false until a new ad is cached.
                CrackleSdk.cacheAd.remove(adObject)
            }
        }

        /**
         * Checks if an ad is ready to be displayed.
         *
         * @return True if an ad is ready to be displayed, false otherwise.
         */
        fun isReady(): Boolean =
            CrackleSdk.cacheAd.any { it.adFormat == AdFormat.REWARDED }

        /**
         * Set the maximum number of times an ad can be shown within a given time interval.
         *
         * @param count The maximum number of times the ad can be shown.
         * @param timeIntervalInSec The time interval in seconds.
         *
         * @throws IllegalArgumentException If the count is less than or equal to 0.
         */
        fun setFrequencyCapping(count: Int, timeIntervalInSec: Int) {
            require(count > 0) { "Frequency capping count must be greater than 0." }
            frequencyCap = count
            // Multiplying by the Long CONVERT_SEC_TO_MS gives Long arithmetic, so large intervals in
            // seconds do not overflow Int.
            frequencyIntervalMillis = timeIntervalInSec * Constant.CONVERT_SEC_TO_MS
        }

        /**
         * Sets the ad listener to receive notifications about ad events.
         *
         * @param adListener The [CrackleAdListener] to receive ad event notifications.
         */
        fun setListener(adListener: CrackleAdListener) {
            this.adListener = adListener
        }


        internal fun cacheAd(
            activity: Activity,
            callOnAdLoaded: () -> Unit = {},
        ) {
            // Drop display times older than the interval so only those inside the current window
            // count toward the cap.
            displayTimestamps.removeIf {
                it < System.currentTimeMillis() - frequencyIntervalMillis
            }

            if (displayTimestamps.size >= frequencyCap) {
                // Times are appended in display order, so the first entry is the oldest and will
                // age out first.
                val oldestTimestamp = displayTimestamps.firstOrNull()
                val waitTime = oldestTimestamp?.let {
                    // Wait until the oldest display leaves the window. With a 1,800,000 ms
                    // interval and the oldest shown 600,000 ms ago, loading waits 1,200,000 ms.
                    frequencyIntervalMillis - (System.currentTimeMillis() - it)
                } ?: 0L

                CoroutineScope(Dispatchers.IO).launch {
                    delay(waitTime)
                    loadCacheAd(activity, callOnAdLoaded)
                }
            } else {
                loadCacheAd(activity, callOnAdLoaded)
            }
        }

        private fun loadCacheAd(
            activity: Activity,
            callOnAdLoaded: () -> Unit = {},
        ) {
            val sspMap = CrackleSdk.sspMap.value ?: return
            val sspList = sspMap.entries
            if (sspList.isEmpty()) return

            val adUnitInfo =
                CrackleSdk.adUnits.adUnitInfo.find { it.adFormat == AdFormat.REWARDED }
                    ?: return

            // Rotate through the available SSPs on each load
            sspRotationIndex %= sspList.size
            // Taking the index modulo the size first keeps it in range if the SSP map has shrunk;
            // the post-increment makes the next load try the next SSP.
            val selectedSsp = sspList.elementAt(sspRotationIndex++).value
            val adUnit = Constant.getAdUnitId(adUnitInfo, selectedSsp.name)

            if (adUnit.isNotEmpty()) {
                selectedSsp.loadRewardedAd(
                    activity,
                    adUnit, createAdListener(activity, callOnAdLoaded, adUnit),
                    createUserRewardListener()
                )
            } else {
                // With no ad unit id for this SSP, retry after one second on the main thread; the
                // index has already advanced, so the retry tries another SSP.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1000)
                    loadCacheAd(activity, callOnAdLoaded)
                }
            }
        }

        private fun createAdListener(
            activity: Activity,
            callOnAdLoaded: () -> Unit = {},
            adUnit: String,
        ): CrackleAdListener = object : CrackleAdListener {
            override fun onAdLoaded() {
                // A successful load resets both counters, so the backoff after later failures
                // starts again from the first round.
                failedLoadCount = 0
                retryRound = 0
                callOnAdLoaded()
            }

            override fun onAdFailedToLoad(adsError: AdsError) {
                failedLoadCount++
                if (failedLoadCount <= Constant.maxRetryAttempt) {
                    cacheAd(activity, callOnAdLoaded)
                } else {
                    // Once retries run out, the count is reset and each further round waits
                    // longer, based on retryRound.
                    failedLoadCount = 0
                    retryRound++
                    Constant.handler.postDelayed(
                        { cacheAd(activity, callOnAdLoaded) },
                        Constant.getExponentialTimeInMillis(retryRound)
                    )
                    // The app hears of a load failure only once per exhausted round of retries.
                    adListener?.onAdFailedToLoad(adsError)
                }
                Constant.logAdFailedEvent(adsError, adUnit)
            }

            override fun onAdFailedToShow(adsError: AdsError) {
                // Reload only when no rewarded ad is cached, so an ad already waiting does not
                // trigger a second load.
                if (!isReady()) cacheAd(activity, callOnAdLoaded)
                adListener?.onAdFailedToShow(adsError)
            }

            override fun onAdDisplayed() {
                // Add the current timestamp to the list of timestamps when the ad is displayed
                displayTimestamps.add(System.currentTimeMillis())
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

        /**
         * The wrapper reads the stored listener when the reward arrives, so the listener from the
         * latest showAd call receives it.
         */
        private fun createUserRewardListener() = object : CrackleUserRewardListener{
            override fun onUserRewarded(crackleReward: CrackleReward) {
                userRewardListener?.onUserRewarded(crackleReward)
            }
        }

    }
}
