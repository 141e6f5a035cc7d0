package app.imageeditor

/**
 * A row of the suggestion settings: a header, a photo-count option (count) or a delay option
 * (minute, -999 for "never").
 */
data class SuggestionItem(
    val title: String,
    val isHeader: Boolean = false,
    val description: String? = null,
    val count: Int? = null,
    val minute: Int? = null,
    var isChecked: Boolean = false
)
