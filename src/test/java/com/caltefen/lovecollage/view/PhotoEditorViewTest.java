package com.caltefen.lovecollage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;

import app.gl.ImageRenderer2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorViewTest {
    private PhotoEditorView view;
    private Bitmap photo;

    @Before
    public void setUp() {
        view = new PhotoEditorView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        photo = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
    }

    private void stroke(View v, float y) {
        long t = SystemClock.uptimeMillis();
        float[][] points = {{60, y}, {100, y}, {140, y}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i, actions[i], points[i][0], points[i][1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void imageSourceIsTheCurrentBitmapFittedInTheView() {
        view.setImageSource(photo);
        assertSame(photo, view.getCurrentBitmap());
        ImageRenderer2.Viewport vp = view.getGLSurfaceView().getRenderViewport();
        assertEquals(50, vp.x);
        assertEquals(0, vp.y);
        assertEquals(100, vp.width);
        assertEquals(100, vp.height);
    }

    @Test
    public void brushStrokesUndoRedoAndSave() {
        view.setImageSource(photo);
        DrawingLayer layer = new DrawingLayer.Builder(view.getContext(), view).setPinchTextScalable(true).build();
        layer.setBrushDrawingMode(true);
        layer.setBrushColor(Color.RED);
        layer.setBrushSize(10f);
        stroke(view, 50);
        Bitmap strokes = layer.getBrushDrawingView().getDrawBitmap();
        assertEquals(Color.RED, strokes.getPixel(100, 50));

        assertTrue(layer.undo());
        assertEquals(0, strokes.getPixel(100, 50));
        assertFalse(layer.undo());
        assertTrue(layer.redo());
        assertEquals(Color.RED, strokes.getPixel(100, 50));

        // Saved at the photo's own size: view x 100 is photo x 25.
        AtomicReference<Bitmap> saved = new AtomicReference<>();
        layer.saveBitmap(saved::set);
        assertEquals(50, saved.get().getWidth());
        assertEquals(Color.RED, saved.get().getPixel(25, 25));
        assertEquals(Color.WHITE, saved.get().getPixel(25, 5));
    }

    /** Inverting covers the unpainted area with the brush and leaves the strokes as holes; again undoes it. */
    @Test
    public void invertSelectionSwapsPaintedAndUnpainted() {
        view.setImageSource(photo);
        DrawingLayer layer = new DrawingLayer.Builder(view.getContext(), view).build();
        layer.setBrushDrawingMode(true);
        layer.setBrushColor(Color.RED);
        layer.setBrushSize(10f);
        stroke(view, 50);
        Bitmap strokes = layer.getBrushDrawingView().getDrawBitmap();
        layer.invertSelection();
        assertEquals(0, strokes.getPixel(100, 50));
        assertEquals(Color.RED, strokes.getPixel(100, 10));
        // An undo while inverted gives the stroke's area back to the cover.
        layer.undo();
        assertEquals(Color.RED, strokes.getPixel(100, 50));
        layer.redo();
        layer.invertSelection();
        assertEquals(Color.RED, strokes.getPixel(100, 50));
        assertEquals(0, strokes.getPixel(100, 10));
    }

    /** Stamps are printed at the thickness set when their stroke was drawn, also when redrawn after an undo. */
    @Test
    public void stampStrokesKeepTheirThicknessThroughUndo() {
        view.setImageSource(photo);
        DrawingLayer layer = new DrawingLayer.Builder(view.getContext(), view).build();
        layer.setBrushDrawingMode(true);
        Bitmap stamp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        stamp.eraseColor(Color.BLUE);
        layer.getBrushDrawingView().setStamps(java.util.Collections.singletonList(stamp));
        layer.setThickness(40);
        stroke(view, 50);
        layer.setThickness(4);
        stroke(view, 90);
        Bitmap strokes = layer.getBrushDrawingView().getDrawBitmap();
        assertEquals(Color.BLUE, strokes.getPixel(100, 32));
        layer.undo();
        assertEquals(Color.BLUE, strokes.getPixel(100, 32));
        assertEquals(0, strokes.getPixel(100, 90));
    }
}
