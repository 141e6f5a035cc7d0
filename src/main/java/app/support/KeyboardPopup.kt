/*
 * Measures the on-screen keyboard height with an invisible popup that is zero wide, full height
 * and set to adjust-resize, so the keyboard shrinks its container's visible frame. On each global
 * layout pass of that container, the display height plus any top cutout is compared with the
 * frame's bottom. The result goes to KeyboardState and, when it changes, to every registered
 * listener. show() attaches the layout listener and the popup, and close() detaches and dismisses
 * them.
 */
package app.support

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow
import com.caltefen.fitpix.R

class KeyboardPopup (private val activity: Activity) : PopupWindow(activity) {
    private val resizeContainer: View
    private var rootView: View? = null
    /**
     * Starts at -1 so the first layout pass notifies listeners unless the computed height is also
     * -1.
     */
    private var lastHeight = -1

    private val listeners = ArrayList<KeyboardHeightListener>()

    interface KeyboardHeightListener {
        fun onHeightChanged(height: Int)
    }
    init {
        val inflater = activity.layoutInflater
        contentView = inflater.inflate(R.layout.keyboard_popup, null)

        // Setup resizeContainer
        resizeContainer = contentView.findViewById(R.id.keyResizeContainer)!!

        // Make sure that we receive the keyboard events during the resize
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED

        // Set width to 0 and height to screen height
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
    }

    private fun updateKeyboardHeight() {
        val point = Point()
        activity.windowManager.defaultDisplay.getSize(point)

        val rect = Rect()
        resizeContainer.getWindowVisibleDisplayFrame(rect)
        val orientation = activity.resources.configuration.orientation
        // Example: a display height of 2000, no cutout and a visible frame bottom of 1200 give
        // 800; with the keyboard hidden the bottom is 2000 and the result is 0.
        val height = point.y + getCutoutHeight() - rect.bottom
        KeyboardState.setVisible(if (height > 0) 1 else 0)
        // A zero or negative result marks the keyboard hidden but keeps the last positive height
        // in KeyboardState.
        if (height > 0) {
            KeyboardState.setHeight(height)
        }
        if (height != lastHeight) {
            notifyListeners(height, orientation)
        }

        lastHeight = height
    }

    // One shared instance, so that close() removes the listener that show() added
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateKeyboardHeight() }

    /**
     * Sums the heights of cutout rectangles touching the top edge, so one notch from 0 to 80 gives
     * 80; below API 28, or without insets, it stays 0.
     */
    private fun getCutoutHeight(): Int {
        val decorView = activity.window.decorView ?: return 0
        var result = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val rootWindowInsets = decorView.rootWindowInsets
            if (rootWindowInsets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val displayCutout = rootWindowInsets.displayCutout
                if (displayCutout != null) {
                    for (rect in displayCutout.boundingRects) {
                        if (rect.top == 0) {
                            result += rect.bottom - rect.top
                        }
                    }
                }
            }
        }

        return result
    }

    private fun notifyListeners(height: Int, orientation: Int) {
        for (listener in listeners) {
            listener.onHeightChanged(height)
        }
    }

    fun addListener(listener: KeyboardHeightListener) {
        listeners.add(listener)
    }

    fun close() {
        resizeContainer.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        dismiss()
    }

    fun show() {
        rootView = activity.findViewById(android.R.id.content)
        // Nothing runs if the content view has no lifecycle owner; showAtLocation needs the root
        // view's window token, so the popup is shown only once that view is attached.
        rootView?.launchDelayedOnLifecycle {
            resizeContainer.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            if (!isShowing) {
                if (rootView?.windowToken != null) { // Check if the root view is attached
                    showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0)
                }
            }
        }

    }
}
