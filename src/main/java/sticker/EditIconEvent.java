package sticker;

import android.view.MotionEvent;

/** Asks the listener to edit the selected text sticker. */
public class EditIconEvent implements IconEvent {
    @Override
    public void onActionDown(EditorCanvas canvas, MotionEvent event) {
    }

    @Override
    public void onActionMove(EditorCanvas canvas, MotionEvent event) {
    }

    @Override
    public void onActionUp(EditorCanvas canvas, MotionEvent event) {
        canvas.editCurrentSticker();
    }
}
