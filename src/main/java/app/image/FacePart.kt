/*
 * Enumerates segment kinds, each carrying a class id, a private size limit, a float threshold and
 * a label; several entries share class id -1, and BACKGROUND and BOKEH share 0.
 */
package app.image

enum class FacePart(
    val classId: Int,
    private val sizeLimit: Int,
    val threshold: Float,
    val label:String) {
    FACE(-1,-1, 0.0f, "face"),
    HAIR(13,-1, 0.9f, "hair"),
    LIPS(7,-1, 0.6f, "lips"),
    BROWS(4,-1, 0.5f, "brows"),
    EYES(3,-1, 0.7f, "eyes"),
    TEETH(5,-1, 0.3f, "teeth"),
    BACKGROUND(0,-1, 3.0f, "background"),
    BOKEH(0,-1, 3.0f, "bokeh"),
    FACE_SKIN(1,-1, 0.3f, "face_skin"),
    DETECT_PEOPLE(-1,-1, 0.0f, "detect_people"),
    REMOVE_PEOPLE(-1,-1, 0.0f, "remove_people"),
    REMOVE_OBJECT(-1,-1, 0.0f, "remove_object"),
    NOSE(-1,-1, 0.0f, "nose")
}
