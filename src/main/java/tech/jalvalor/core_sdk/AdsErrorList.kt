/*
 * Read-only table mapping error codes 0 through 3 to short descriptive labels.
 */
package tech.jalvalor.core_sdk

internal class AdsErrorList {
    companion object {
        /**
         * Looking up any other code returns null.
         */
        val errorList = mapOf(
            0 to "Internal Error",
            1 to "Invalid Request",
            2 to "Network Error",
            3 to "No Fill",
        )
    }
}
