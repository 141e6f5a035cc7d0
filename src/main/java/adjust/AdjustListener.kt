package adjust

/** Hears which adjustment the user picked in the adjust strip. */
interface AdjustListener {
    fun onAdjustChanged(adjustModel: AdjustAdapter.AdjustModel)
}
