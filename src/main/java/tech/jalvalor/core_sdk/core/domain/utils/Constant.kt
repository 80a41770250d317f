/*
 * Holds shared SDK limits and helpers: a retry ceiling taken from the registered SSPs, ad-unit ID
 * lookup per SSP, backoff delays, a background looper thread, a main-thread handler and failure
 * logging that callers do not wait on.
 */
package tech.jalvalor.core_sdk.core.domain.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.data.cache.model.AdUnits
import tech.jalvalor.core_sdk.core.data.network.ApiClient
import tech.jalvalor.core_sdk.core.data.network.model.request.AdFailedLogRequest

internal class Constant {
    companion object {
        const val MIN_REFRESH_RATE_IN_SEC = 30
        const val MAX_LOAD_ATTEMPTS = 2
        const val MAX_LOAD_DELAY_IN_MS = 1000L
        const val CONVERT_SEC_TO_MS = 1000L
        const val DEFAULT_FREQ_CAP_AD_COUNT = 10
        const val DEFAULT_FREQ_CAP_TIME_INTERVAL = 30 * 60 * 1000L
        internal val maxRetryAttempt: Int
            get() {
                // The ceiling equals the current number of registered SSPs, and is 0 while the map
                // has no value.
                return CrackleSdk.sspMap.value?.size ?: 0
            }

        internal fun getAdUnitId(adUnitInfo: AdUnits.AdUnitInfo, sspName: String): String {
            // Only "gam" and "max" have their own ID fields; any other SSP name gets the unit's
            // name instead.
            return when (sspName) {
                "gam" -> adUnitInfo.gamAdUnitId
                "max" -> adUnitInfo.maxAdUnitId
                else -> {
                    adUnitInfo.adUnitName
                }
            }
        }

        internal fun getExponentialTimeInMillis(count: Int): Long {
            // The delay is 2^min(6, count) times 2000 plus 5000 ms, so count 0 gives 7000, count 3
            // gives 21000, and count 6 and above stays at 133000.
            return ((2.0.pow(min(6, count)).toLong()) * 2000 + 5000)
        }
        internal fun getApiExponentialTimeInMillis(count: Int): Long {
            // Same shape with smaller steps: count 0 gives 6000 ms, count 2 gives 9000, and the
            // cap at count 4 gives 21000.
            return ((2.0.pow(min(4, count)).toLong()) * 1000 + 5000)
        }

        private val handlerThread = HandlerThread("LooperThread")
        internal var handler: Handler

        init {
            // The thread must be started before its looper is read, because an unstarted
            // HandlerThread has no looper to give the Handler.
            handlerThread.start()
            handler = Handler(handlerThread.looper)
        }

        /**
         * The main thread's handler, where the app calls the SDK: what runs there does not race
         * the app's own calls.
         */
        internal val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Posts the failure to the backend's log off the main thread; a request that fails is
         * printed, never thrown to the caller.
         */
        internal fun logAdFailedEvent(adsError: AdsError, adUnit: String) {
            // execute() blocks, so the call runs on the IO dispatcher in a new scope that nothing
            // cancels.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    ApiClient.loggerService.setAdFailedLog(
                        AdFailedLogRequest(adsError.message, adsError.code.toString(), adUnit)
                    ).execute()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
