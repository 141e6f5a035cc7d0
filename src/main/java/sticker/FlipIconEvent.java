package sticker;

import android.view.MotionEvent;

/** Mirrors the selected sticker left to right when the icon is released. */
public class FlipIconEvent implements IconEvent {
    @Override
    public void onActionDown(EditorCanvas canvas, MotionEvent event) {
    }

    @Override
    public void onActionMove(EditorCanvas canvas, MotionEvent event) {
    }

    @Override
    public void onActionUp(EditorCanvas canvas, MotionEvent event) {
        canvas.flipCurrentSticker();
    }
}
