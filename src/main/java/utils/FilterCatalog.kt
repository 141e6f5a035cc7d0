package utils

import com.caltefen.fitpix.R

/** The body tool's muscle stickers. */
object FilterCatalog {
    /** A muscle sticker: its name (for analytics and unlocking), its art, and whether it is paid. */
    class MuscleItem(val name: String, val drawable: Int, val isPremium: Boolean)

    fun getMuscleItems(): List<MuscleItem> = listOf(
        MuscleItem("muscle_1", R.drawable.muscle_1, false),
        MuscleItem("muscle_2", R.drawable.muscle_2, false),
        MuscleItem("muscle_3", R.drawable.muscle_3, true),
        MuscleItem("muscle_4", R.drawable.muscle_4, true)
    )
}
