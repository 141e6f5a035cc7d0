package sticker;

import android.view.MotionEvent;

/** Dragging the icon scales and rotates the selected sticker around its centre. */
public class ZoomIconEvent implements IconEvent {
    @Override
    public void onActionDown(EditorCanvas canvas, MotionEvent event) {
    }

    @Override
    public void onActionMove(EditorCanvas canvas, MotionEvent event) {
        canvas.zoomAndRotateCurrentSticker(event);
    }

    @Override
    public void onActionUp(EditorCanvas canvas, MotionEvent event) {
        canvas.onZoomFinished();
    }
}
