/*
 * Names two layout directions, vertical and horizontal, as enum constants.
 */
package app.beauty

enum class Orientation {
    VERTICAL,
    HORIZONTAL
}
