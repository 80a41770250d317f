package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Callbacks for banner, unified and native ad views, covering the load result and clicks.
 */
interface CrackleAdViewAdListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdClicked()
}
