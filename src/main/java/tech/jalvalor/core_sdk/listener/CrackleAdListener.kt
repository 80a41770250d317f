/*
 * Callbacks that SSPs report through for interstitial, rewarded and app-open ads, covering load,
 * show, dismissal, clicks and failures.
 */
package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

interface CrackleAdListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdFailedToShow(adsError: AdsError)
    fun onAdDisplayed()
    fun onAdDismissed()
    fun onAdClicked()
}
