package rating

/**
 * A screen that offers a rewarded ad to unlock an item and hears when the offer is turned down.
 */
interface RatingListener {
    fun onRewardedCancelled()
}
