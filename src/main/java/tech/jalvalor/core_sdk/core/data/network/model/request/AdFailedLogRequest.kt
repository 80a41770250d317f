/*
 * Describes one ad failure as a serializable JSON body with the error message, error code and ad
 * id, all of them required strings.
 */
package tech.jalvalor.core_sdk.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class AdFailedLogRequest(
    @SerialName("errorMsg")
    val errorMsg: String,
    @SerialName("errorCode")
    val errorCode: String,
    @SerialName("adId")
    val adId: String,
)
