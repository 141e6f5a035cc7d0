package app.support

import androidx.core.graphics.ColorUtils

object ColorPalettes {
    private val COLORS = listOf(
        "#000000", "#424242", "#757575", "#BDBDBD", "#F44336", "#E91E63", "#9C27B0", "#673AB7",
        "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4", "#009688", "#4CAF50", "#8BC34A", "#CDDC39",
        "#FFEB3B", "#FFC107", "#FF9800", "#FF5722", "#795548", "#607D8B"
    )

    /** Swatch colours as "#RRGGBB" strings. */
    @JvmStatic
    fun getColorList(): List<String> = COLORS

    /** The colour in CIE Lab (L, a, b), as the recolouring code expects. */
    @JvmStatic
    fun rgbToArray(r: Int, g: Int, b: Int): DoubleArray {
        val lab = DoubleArray(3)
        ColorUtils.RGBToLAB(r, g, b, lab)
        return lab
    }
}
