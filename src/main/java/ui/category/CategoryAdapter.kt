package ui.category

/** The brush category strip is the stamp-brush strip of ui.toolbar. */
typealias CategoryAdapter = ui.toolbar.ToolbarAdapter
