package tech.jalvalor.core_sdk.core.data.network

import tech.jalvalor.core_sdk.core.data.network.service.AdUnitService
import tech.jalvalor.core_sdk.core.data.network.service.LoggerService

internal object ApiClient {

    /**
     * Each service is built once, on first access, from the shared Retrofit instance; lazy is
     * synchronized by default.
     */
    private val adUnitServiceLazy = lazy {
        RetrofitClient.retrofit.create(AdUnitService::class.java)
    }

    private val loggerServiceLazy = lazy {
        RetrofitClient.retrofit.create(LoggerService::class.java)
    }

    val adUnitService: AdUnitService by adUnitServiceLazy

    val loggerService: LoggerService by loggerServiceLazy

}
