package sticker;

import android.view.MotionEvent;

/** What a sticker's corner icon does while it is pressed, dragged and released. */
public interface IconEvent {
    void onActionDown(EditorCanvas canvas, MotionEvent event);

    void onActionMove(EditorCanvas canvas, MotionEvent event);

    void onActionUp(EditorCanvas canvas, MotionEvent event);
}
