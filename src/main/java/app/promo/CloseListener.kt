package app.promo

/** Told when the app wall dialog is closed. */
fun interface CloseListener {
    fun onClose()
}
