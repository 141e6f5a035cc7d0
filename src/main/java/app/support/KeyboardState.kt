/*
 * Stores the last keyboard visibility flag and height, both -1 until set.
 */
package app.support

object KeyboardState {
    private var height = -1
    private var visible = -1

    fun setHeight(height: Int) {
        this.height = height
    }

    fun setVisible(visible: Int) {
        this.visible = visible
    }
}
