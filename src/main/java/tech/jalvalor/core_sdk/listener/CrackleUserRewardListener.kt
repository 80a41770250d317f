package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.CrackleReward

/**
 * A callback that carries the reward earned from a rewarded ad.
 */
interface CrackleUserRewardListener {
    fun onUserRewarded(crackleReward: CrackleReward)
}
