package sticker;

import android.view.MotionEvent;

/** Removes the selected sticker when the icon is released. */
public class DeleteIconEvent implements IconEvent {
    @Override
    public void onActionDown(EditorCanvas canvas, MotionEvent event) {
    }

    @Override
    public void onActionMove(EditorCanvas canvas, MotionEvent event) {
    }

    @Override
    public void onActionUp(EditorCanvas canvas, MotionEvent event) {
        canvas.removeCurrentSticker();
    }
}
