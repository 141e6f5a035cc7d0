package ui.color

/** Told the colour of the swatch the user tapped, as "#RRGGBB" (or "#00000000" for none). */
interface ColorSelectListener {
    fun onColorSelected(color: String)
}
