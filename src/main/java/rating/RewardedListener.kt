package rating

/** The save screen's side of a rewarded offer: hears when the offer is turned down. */
interface RewardedListener {
    fun onRewardedCancel()
}
