package rating

/** The save screen's side of a rewarded offer: shows the rewarded ad, and hears when the offer is turned down. */
interface RewardedListener {
    fun showRewardedAd()
    fun onRewardedCancel()
}
