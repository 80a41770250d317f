/*
 * Immutable value pairing a numeric error code with its text message.
 */
package tech.jalvalor.core_sdk

data class AdsError(
    val code: Int,
    val message: String
)
