/*
 * Defines a closed, serializable set of ad formats, where fixed formats are singletons and
 * adaptive or custom formats carry their own size values.
 */
package tech.jalvalor.core_sdk

import kotlinx.serialization.Serializable

@Serializable
sealed class AdFormat {
    @Serializable
    data object APP_OPEN : AdFormat()

    @Serializable
    data object REWARDED : AdFormat()

    @Serializable
    data object REWARDED_INTERSTITIAL : AdFormat()

    @Serializable
    data object INTERSTITIAL : AdFormat()

    @Serializable
    data object BANNER : AdFormat()

    @Serializable
    data object NATIVE : AdFormat()

    @Serializable
    data object UNIFIED : AdFormat()

    @Serializable
    data object LARGE_BANNER : AdFormat()

    @Serializable
    data object LEADERBOARD_BANNER : AdFormat()

    @Serializable
    data object RECTANGLE_BANNER : AdFormat()

    @Serializable
    data object LARGE_UNIFIED : AdFormat()

    @Serializable
    data object LEADERBOARD_UNIFIED : AdFormat()

    @Serializable
    data object RECTANGLE_UNIFIED : AdFormat()

    /**
     * Only a width is stored, and it is not range-checked.
     */
    @Serializable
    data class ADAPTIVE_BANNER(val width: Int) : AdFormat()

    @Serializable
    data class ADAPTIVE_UNIFIED(val width: Int) : AdFormat()

    /**
     * Equality compares both dimensions, so CUSTOM_BANNER(320, 50) and CUSTOM_BANNER(320, 100) are
     * different values.
     */
    @Serializable
    data class CUSTOM_BANNER(val width: Int, val height: Int) : AdFormat()

    @Serializable
    data class CUSTOM_UNIFIED(val width: Int, val height: Int) : AdFormat()
}
