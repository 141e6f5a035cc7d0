package sticker;

import android.view.MotionEvent;

/** Moves the selected sticker to the horizontal centre of the canvas. */
public class AlignIconEvent implements IconEvent {
    @Override
    public void onActionDown(EditorCanvas canvas, MotionEvent event) {
    }

    @Override
    public void onActionMove(EditorCanvas canvas, MotionEvent event) {
    }

    @Override
    public void onActionUp(EditorCanvas canvas, MotionEvent event) {
        canvas.alignHorizontally();
    }
}
