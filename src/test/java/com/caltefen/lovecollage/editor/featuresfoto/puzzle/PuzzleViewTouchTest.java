package com.caltefen.lovecollage.editor.featuresfoto.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import grid.GridPuzzleLayout;
import sticker.DrawableSticker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PuzzleViewTouchTest {

    private static void tap(PuzzleView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapSelectsAPieceUnlessItLandsOnASticker() {
        PuzzleView view = new PuzzleView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 200);
        view.setPuzzleLayout(new GridPuzzleLayout(2, 0));
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.addPieces(Arrays.asList(photo, photo));
        List<Integer> selected = new ArrayList<>();
        List<Boolean> unselected = new ArrayList<>();
        view.setOnPieceSelectedListener((piece, position) -> selected.add(position));
        view.setOnPieceUnSelectedListener(() -> unselected.add(true));

        tap(view, 300, 100);
        assertEquals(Arrays.asList(1), selected);
        assertSame(view.getPuzzlePieces().get(1), view.getHandlingPiece());
        tap(view, 300, 100);
        assertEquals(1, unselected.size());
        assertNull(view.getHandlingPiece());

        DrawableSticker sticker = new DrawableSticker(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        view.addSticker(sticker);
        view.setHandlingSticker(null);
        float[] c = {sticker.getMappedCenterPoint().x, sticker.getMappedCenterPoint().y};
        tap(view, c[0], c[1]);
        assertSame(sticker, view.getHandlingSticker());
        assertEquals(1, selected.size());
        assertNull(view.getHandlingPiece());
    }
}
