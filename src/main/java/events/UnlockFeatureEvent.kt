package events

import editing.EditMode

/** Asks the editor to unlock a feature: event name, icon, dialog title and the tool it belongs to. */
data class UnlockFeatureEvent(val name: String, val iconRes: Int, val title: String?, val mode: EditMode)
