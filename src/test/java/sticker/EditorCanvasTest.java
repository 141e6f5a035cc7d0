package sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A sticker is added centred, dragged by touch, and removed through its delete icon. */
@RunWith(RobolectricTestRunner.class)
public class EditorCanvasTest {

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void addDragAndDeleteSticker() {
        EditorCanvas canvas = new EditorCanvas(RuntimeEnvironment.getApplication());
        canvas.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 400, 400);
        List<String> events = new ArrayList<>();
        canvas.setStickerListener(new EditorCanvas.StickerListener() {
            @Override
            public void onStickerDragFinished(Sticker sticker) {
                events.add("dragged");
            }

            @Override
            public void onStickerDeleted(Sticker sticker) {
                events.add("deleted");
            }
        });
        IconSticker delete = new IconSticker(new ColorDrawable(Color.RED), IconSticker.LEFT_TOP, "REMOVE");
        delete.setIconEvent(new DeleteIconEvent());
        canvas.setIcons(Collections.singletonList(delete));

        DrawableSticker sticker = new DrawableSticker(new ColorDrawable(Color.BLUE), 100, 100);
        canvas.addSticker(sticker);
        assertSame(sticker, canvas.getHandlingSticker());
        PointF c = sticker.getMappedCenterPoint();
        assertEquals(200f, c.x, 0.5f);
        assertEquals(200f, c.y, 0.5f);

        touch(canvas, MotionEvent.ACTION_DOWN, 200, 200);
        touch(canvas, MotionEvent.ACTION_MOVE, 250, 260);
        touch(canvas, MotionEvent.ACTION_UP, 250, 260);
        c = sticker.getMappedCenterPoint();
        assertEquals(250f, c.x, 0.5f);
        assertEquals(260f, c.y, 0.5f);

        // Icons are placed when the canvas draws; the delete icon sits on the left-top corner.
        canvas.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        touch(canvas, MotionEvent.ACTION_DOWN, 200, 210);
        touch(canvas, MotionEvent.ACTION_UP, 200, 210);
        assertTrue(canvas.getStickers().isEmpty());
        assertEquals(List.of("dragged", "deleted"), events);
    }

    /** With snap on, a drag that ends near the centre lines lands on them; without, it stays where dropped. */
    @Test
    public void snapPullsADraggedStickerOntoTheCentreLines() {
        EditorCanvas canvas = new EditorCanvas(RuntimeEnvironment.getApplication());
        canvas.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 400, 400);
        DrawableSticker sticker = new DrawableSticker(new ColorDrawable(Color.BLUE), 100, 100);
        canvas.addSticker(sticker);
        List<String> events = new ArrayList<>();
        canvas.setStickerListener(new EditorCanvas.StickerListener() {
            @Override
            public void onStickerStarted(Sticker s) {
                events.add("started");
            }
        });

        canvas.setSnapEnabled(true);
        assertTrue(canvas.isSnapEnabled());
        touch(canvas, MotionEvent.ACTION_DOWN, 200, 200);
        touch(canvas, MotionEvent.ACTION_MOVE, 210, 290);
        touch(canvas, MotionEvent.ACTION_MOVE, 212, 292);
        touch(canvas, MotionEvent.ACTION_UP, 212, 292);
        PointF c = sticker.getMappedCenterPoint();
        assertEquals(200f, c.x, 0.5f);
        assertEquals(292f, c.y, 0.5f);
        assertEquals(List.of("started"), events);

        canvas.setSnapEnabled(false);
        assertFalse(canvas.isSnapEnabled());
        touch(canvas, MotionEvent.ACTION_DOWN, 200, 292);
        touch(canvas, MotionEvent.ACTION_MOVE, 210, 200);
        touch(canvas, MotionEvent.ACTION_UP, 210, 200);
        c = sticker.getMappedCenterPoint();
        assertEquals(210f, c.x, 0.5f);
        assertEquals(200f, c.y, 0.5f);
    }

    /** With touch off, a touch outside the stickers is left to the views below; a sticker still takes its touch. */
    @Test
    public void touchOffPassesTouchesOutsideStickers() {
        EditorCanvas canvas = new EditorCanvas(RuntimeEnvironment.getApplication());
        canvas.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 400, 400);
        canvas.addSticker(new DrawableSticker(new ColorDrawable(Color.BLUE), 100, 100));
        canvas.setTouchEnabled(false);
        long t = SystemClock.uptimeMillis();
        MotionEvent outside = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0);
        assertFalse(canvas.dispatchTouchEvent(outside));
        MotionEvent on = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0);
        assertTrue(canvas.dispatchTouchEvent(on));
        outside.recycle();
        on.recycle();
    }
}
