package editing

/**
 * Editor and collage tools. PuzzleViewActivity.onEditModeSelected dispatches the piece tools by
 * ordinal: FILTER 4, CROP 6, ROTATE 20, FLIP_HORIZONTAL 21, FLIP_VERTICAL 22, REPLACE 23.
 */
enum class EditMode {
    NONE, FRAMES, ART, SPLASH, FILTER, OVERLAY, CROP, SELFIE, FACE, STICKER, TEXT, BEAUTY, MAGIC,
    ADJUST, INSTA, BLUR, BRUSH, MOSAIC, COLOR, LAYOUT, ROTATE, FLIP_HORIZONTAL, FLIP_VERTICAL, REPLACE,
    BORDER, RATIO, BACKGROUND, PIECE
}
