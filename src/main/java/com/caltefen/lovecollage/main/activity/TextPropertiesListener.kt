/*
 * Handles the text editor dialog's result. Cancelling restores the sticker being handled, and
 * confirming swaps the last handled sticker for a new text sticker built from the chosen style.
 */
package com.caltefen.lovecollage.main.activity

import com.caltefen.fitpix.R.id as Ids
import app.textstyle.TextEditorDialog
import app.textstyle.TextStyle
import com.caltefen.lovecollage.view.PhotoEditorView
import sticker.AddTextAction

class TextPropertiesListener(private val activity: EditImageActivity) :
    TextEditorDialog.TextEditorListener {
    override fun onCancel() {
        activity.findViewById<PhotoEditorView>(Ids.photoEditorView)?.restoreHandlingSticker()
    }

    override fun onDone(addTextProperties: TextStyle) {
        val view = activity.findViewById<PhotoEditorView>(Ids.photoEditorView)
        if (view != null) {
            // The old sticker leaves the list before the new one is added, so confirmed edits
            // replace rather than duplicate. A null sticker list skips removal, and a missing view
            // skips both steps.
            view.getStickers()?.remove(view.getLastHandlingSticker())
        }
        activity.findViewById<PhotoEditorView>(Ids.photoEditorView)
            ?.addSticker(AddTextAction(activity, addTextProperties))
    }
}
