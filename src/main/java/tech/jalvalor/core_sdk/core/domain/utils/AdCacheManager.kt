package tech.jalvalor.core_sdk.core.domain.utils

import android.content.Context
import android.os.Looper
import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.data.cache.model.CacheAd
import tech.jalvalor.core_sdk.ssp.SSP

class AdCacheManager {
    companion object {
        var ssp: SSP? = null
        fun registerSsp(ssp: SSP) {
            putSspInMap(ssp)
        }

        /**
         * With gamFlag set, the SSP is initialised at once. Otherwise it is only kept in ssp and
         * is not initialised here.
         */
        fun initSsp(ssp: SSP, context: Context) {
            if (CrackleSdk.adUnits.gamFlag) {
                ssp.init(context)
            } else {
                this.ssp = ssp
            }
        }

        /**
         * Copies the current map and sets it. An SSP whose name is already present replaces the
         * earlier entry. Off the main thread the call is handed to it, so every copy is made from
         * the map as the previous call left it and SSPs registered one after another all stay.
         */
        fun putSspInMap(ssp: SSP) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Constant.mainHandler.post { putSspInMap(ssp) }
                return
            }
            val map =
                CrackleSdk.sspMap.value?.toMutableMap() ?: mutableMapOf()
            map[ssp.name] = ssp
            CrackleSdk.sspMap.value = map
        }

        fun addToCache(adUnitName: String, adFormat: AdFormat, ad: Any, refreshRate: Int) {
            // refreshRate is in minutes. For example, 5 gives now + 300000 ms.
            val expiryTime =
                System.currentTimeMillis() + refreshRate * 60000
            CrackleSdk.cacheAd.add(CacheAd(adUnitName, adFormat, ad, expiryTime))
            // Publish the earliest expiry time among the cached ads
            CrackleSdk.expiryTime.postValue(CrackleSdk.cacheAd.minOf { it.expiryTime })
        }
    }
}
