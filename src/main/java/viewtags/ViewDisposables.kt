/*
 * Keeps a DisposableList in each view's tag and disposes those lists across a whole view tree or
 * across a group's direct children; a second tag key holds a boolean flag.
 */
package viewtags

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.children

private val disposablesTagKey = TagKeys.disposables

private val flagTagKey = TagKeys.flag

fun disposeViewTree(view: View) {
    // allViews includes the root view and every descendant, so each one gets a list created if it
    // is missing.
    view.allViews.forEach { childView -> getDisposables(childView).disposeAll() }
}

fun disposeChildren(viewGroup: ViewGroup) {
    // Only direct children are visited; the group itself and deeper descendants are skipped.
    viewGroup.children.forEach { child -> getDisposables(child).disposeAll() }
}

// Returns the list stored in the view's tag, creating and storing it if absent
private fun getDisposables(view: View): DisposableList {
    var disposables = view.getTag(disposablesTagKey) as DisposableList?
    if (disposables == null) {
        disposables = DisposableList()
        view.setTag(disposablesTagKey, disposables)
    }
    return disposables
}

fun setFlag(view: View, flag: Boolean) {
    view.setTag(flagTagKey, flag)
}
