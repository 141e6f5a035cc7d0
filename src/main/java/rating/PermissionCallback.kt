package rating

/** The collage screen's side of a rewarded offer: hears when the offer is turned down. */
interface PermissionCallback {
    fun onRewardedCanceled()
}
