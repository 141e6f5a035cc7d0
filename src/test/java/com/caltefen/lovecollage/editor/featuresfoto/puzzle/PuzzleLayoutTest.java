package com.caltefen.lovecollage.editor.featuresfoto.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;

import app.support.LayoutUtil;
import cell.PuzzleCell;
import grid.GridPuzzleLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleLayoutTest {
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};

    private static float area(PuzzleCell cell) {
        PointF[] c = cell.getCorners();
        float twice = 0;
        for (int i = 0; i < 4; i++) {
            twice += c[i].x * c[(i + 1) % 4].y - c[(i + 1) % 4].x * c[i].y;
        }
        return Math.abs(twice) / 2f;
    }

    @Test
    public void everyLayoutDividesTheViewIntoOneCellAPhotoFilledInOrder() {
        PuzzleView view = new PuzzleView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 600, 600);
        List<Bitmap> photos = new ArrayList<>();
        for (int color : COLORS) {
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            photo.eraseColor(color);
            photos.add(photo);
        }
        List<PuzzleLayout> layouts = LayoutUtil.getLayouts(5, RuntimeEnvironment.getApplication());
        assertTrue(layouts.size() > 5);
        for (PuzzleLayout layout : layouts) {
            view.setPuzzleLayout(layout);
            view.addPieces(photos);
            assertEquals(5, layout.getCellCount());
            float total = 0;
            for (int i = 0; i < 5; i++) {
                total += area(layout.getCell(i));
                assertSame(layout.getCell(i), view.getPuzzlePieces().get(i).getCell());
            }
            assertEquals(600f * 600f, total, 600f);
            Bitmap shot = view.renderBitmap();
            for (int i = 0; i < 5; i++) {
                PuzzleCell cell = layout.getCell(i);
                PointF[] c = cell.getCorners();
                int x = (int) ((c[0].x + c[1].x + c[2].x + c[3].x) / 4);
                int y = (int) ((c[0].y + c[1].y + c[2].y + c[3].y) / 4);
                assertEquals(layout.getClass() + " cell " + i, COLORS[i], shot.getPixel(x, y));
            }
        }
    }

    @Test
    public void paddingMarginAndRadiusShapeTheCells() {
        GridPuzzleLayout layout = new GridPuzzleLayout(2, 0);
        layout.setOuterBounds(new RectF(0, 0, 200, 100));
        layout.applyLayout();
        assertEquals(new RectF(0, 0, 100, 100), layout.getCell(0).getBounds());
        layout.setPadding(10);
        assertEquals(new RectF(10, 10, 90, 90), layout.getCell(0).getBounds());
        layout.setMargin(5);
        assertEquals(new RectF(15, 15, 90, 85), layout.getCell(0).getBounds());
        assertEquals(new RectF(110, 15, 185, 85), layout.getCell(1).getBounds());

        PuzzleCell cell = layout.getCell(0);
        Region clip = new Region(0, 0, 200, 100);
        Region square = new Region();
        square.setPath(cell.getPath(), clip);
        assertTrue(square.contains(16, 16));
        cell.setRadian(20);
        Region rounded = new Region();
        rounded.setPath(cell.getPath(), clip);
        assertFalse(rounded.contains(16, 16));
        assertTrue(rounded.contains(50, 50));
    }

    @Test
    public void factoryRebuildsALayoutFromItsParcelledInfo() {
        List<PuzzleLayout> layouts = new ArrayList<>();
        layouts.add(new GridPuzzleLayout(4, 0));
        layouts.add(LayoutUtil.getLayouts(4, RuntimeEnvironment.getApplication()).get(GridPuzzleLayout.ARRANGEMENTS));
        for (PuzzleLayout layout : layouts) {
            layout.setOuterBounds(new RectF(0, 0, 400, 300));
            layout.applyLayout();
            layout.setPadding(6);
            layout.getCutLines().get(0).moveTo(0, 120);
            layout.updateLines();
            layout.recalculate();

            Parcel parcel = Parcel.obtain();
            layout.getInfo().writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            PuzzleLayout copy = PuzzleLayoutFactory.create(PuzzleLayout.Info.CREATOR.createFromParcel(parcel));
            parcel.recycle();

            assertEquals(layout.getClass().getSuperclass(), copy.getClass().getSuperclass());
            assertEquals(4, copy.getCellCount());
            for (int i = 0; i < 4; i++) {
                assertEquals(layout.getCell(i).getBounds(), copy.getCell(i).getBounds());
            }
        }
    }
}
