/*
 * Exposes the ad-unit and logger service proxies, both created from the one shared Retrofit
 * instance.
 */
package tech.jalvalor.core_sdk.core.data.network

import tech.jalvalor.core_sdk.core.data.network.service.AdUnitService
import tech.jalvalor.core_sdk.core.data.network.service.LoggerService

internal object ApiClient {

    /**
     * Created on first read and then reused, because Kotlin's lazy is synchronized by default.
     */
    val adUnitService: AdUnitService by lazy {
        RetrofitClient.retrofit.create(AdUnitService::class.java)
    }

    val loggerService: LoggerService by lazy {
        RetrofitClient.retrofit.create(LoggerService::class.java)
    }

}
