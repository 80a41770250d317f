/*
 * Retrofit endpoint that fetches the ad-unit map for one app ID and returns the whole Response, so
 * callers can check its status.
 */
package tech.jalvalor.core_sdk.core.data.network.service

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import tech.jalvalor.core_sdk.core.data.network.model.response.AdUnitResponse

internal interface AdUnitService {

    @GET("user-module/getAppIdAdUnitsMap")
    suspend fun getAdUnit(@Query("appId") appId: String): Response<AdUnitResponse>
}
