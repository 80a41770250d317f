/*
 * Retrofit endpoint that posts an ad-failure record as the request body and returns a Call, which
 * the caller must execute; no response body is read.
 */
package tech.jalvalor.core_sdk.core.data.network.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import tech.jalvalor.core_sdk.core.data.network.model.request.AdFailedLogRequest

internal interface LoggerService {

    @POST("logger/saveAdFailLog")
    fun setAdFailedLog(@Body adFailedLogRequest: AdFailedLogRequest): Call<Void>
}
