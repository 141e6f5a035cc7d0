package ui.category

import ui.toolbar.ToolbarListener

/** The listener of the brush category strip: the stamp-brush listener under this package's name. */
interface CategoryListener : ToolbarListener
