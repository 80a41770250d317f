/*
 * Immutable value describing a reward as an integer amount plus a text type.
 */
package tech.jalvalor.core_sdk

data class CrackleReward(
    val amount: Int,
    val type: String
)
