/*
 * Models a network response decoded with kotlinx.serialization, whose top-level fields arrive
 * under numeric JSON keys "0" to "4" and include a nested list of ad unit entries.
 */
package tech.jalvalor.core_sdk.core.data.network.model.response

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * None of these properties has a default, so a missing key fails decoding.
 */
@Keep
@Serializable
data class AdUnitResponse(
    @SerialName("0") val gamFlag: Int,
    @SerialName("1") val adUnits: List<AdUnitDetails>,
    @SerialName("2") val sdkTtl: Int,
    @SerialName("3") val isAppId: String,
    @SerialName("4") val gamAppId: String,
) {
    @Keep
    @Serializable
    data class AdUnitDetails(
        val adUnitIdMax: String,
        val adUnitName: String
    )
}
