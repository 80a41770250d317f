package tech.jalvalor.core_sdk.listener

/**
 * A single callback that signals the end of SDK initialization.
 */
interface CrackleInitializationCompleteListener {
    fun onInitializationComplete()
}
