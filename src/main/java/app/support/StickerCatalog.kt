package app.support

/**
 * The 13 sticker pages of the editor and the collage: asset paths of each page's stickers
 * (assets/sticker/<page>/).
 */
object StickerCatalog {
    private fun page(name: String, count: Int): List<String> = (1..count).map { "sticker/$name/${name}_$it.png" }

    @JvmStatic
    fun getCategory0(): List<String> = page("emoji", 3)

    @JvmStatic
    fun getCategory1(): List<String> = page("heart", 3)

    @JvmStatic
    fun getCategory2(): List<String> = page("flower", 3)

    @JvmStatic
    fun getCategory3(): List<String> = page("party", 3)

    @JvmStatic
    fun getCategory4(): List<String> = page("animal", 3)

    @JvmStatic
    fun getCategory5(): List<String> = page("food", 3)

    @JvmStatic
    fun getCategory6(): List<String> = page("travel", 3)

    @JvmStatic
    fun getCategory7(): List<String> = page("words", 3)

    @JvmStatic
    fun getCategory8(): List<String> = page("star", 3)

    @JvmStatic
    fun getCategory9(): List<String> = page("birthday", 3)

    @JvmStatic
    fun getCategory10(): List<String> = page("summer", 3)

    @JvmStatic
    fun getCategory11(): List<String> = page("winter", 3)

    @JvmStatic
    fun getCategory12(): List<String> = page("sparkle", 3)
}
