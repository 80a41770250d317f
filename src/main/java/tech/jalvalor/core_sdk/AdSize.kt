/*
 * Closed set of ad size choices: four fixed sizes plus an adaptive variant carrying a width and a
 * custom variant carrying a width and height.
 */
package tech.jalvalor.core_sdk

sealed class AdSize {
    data object BANNER : AdSize()
    data object LEADERBOARD : AdSize()
    data object RECTANGLE : AdSize()
    data object LARGE : AdSize()
    data class ADAPTIVE(val width: Int) : AdSize()
    data class CUSTOM(val width: Int, val height: Int) : AdSize()
}
