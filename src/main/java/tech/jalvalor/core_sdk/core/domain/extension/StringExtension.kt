/*
 * Turns a size name into an AdSize: four names must match exactly, including case, and a
 * "<width>x<height>" string becomes a custom size.
 */
package tech.jalvalor.core_sdk.core.domain.extension

import tech.jalvalor.core_sdk.AdSize

fun String.convertToAdSize(): AdSize {
    return when (this) {
        "BANNER" -> AdSize.BANNER
        "RECTANGLE" -> AdSize.RECTANGLE
        "LARGE" -> AdSize.LARGE
        "LEADERBOARD" -> AdSize.LEADERBOARD
        else -> {
            // Custom sizes are given as "<width>x<height>"
            val sizeArray = split("x")
            if (sizeArray.size == 2) {
                try {
                    val width = sizeArray[0].toInt()
                    val height = sizeArray[1].toInt()
                    return AdSize.CUSTOM(width, height)
                } catch (nfe: NumberFormatException) {
                    nfe.printStackTrace()
                }
            }
            // This is the fallback for unknown names, for wrong piece counts such as "320x50x2",
            // and for non-numbers such as "320xabc" or "320X50".
            AdSize.BANNER
        }
    }
}
