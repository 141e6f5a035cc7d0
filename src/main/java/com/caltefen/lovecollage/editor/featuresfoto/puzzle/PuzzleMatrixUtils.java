/*
 * Static geometry helpers that fit a piece's drawable into its cell and keep it covering the cell
 * while the piece is rotated. Corner points are rotated by the negative piece angle, into the
 * piece's own frame, before comparing bounds. The matrix and values scratch objects are shared
 * statics, so these methods must not run on several threads at once.
 */
package com.caltefen.lovecollage.editor.featuresfoto.puzzle;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Arrays;

public class PuzzleMatrixUtils {
    /**
     * Reused by getMatrixValue and overwritten on each call.
     */
    private static final float[] tmpValues = new float[9];
    /**
     * Reused by computeOffsets, getMinScale and fitsWithin; each resets it first.
     */
    private static final Matrix tmpMatrix = new Matrix();

    static float[] computeOffsets(PuzzlePiece uPiece) {
        if (uPiece == null) {
            // Returns eight zeros here, while the other path returns four values.
            return new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
        } else {
            float[] drawablePoints = uPiece.getDrawablePoints();
            float[] cellPoints = toPoints(uPiece.getCell().getBounds());
            Matrix matrix = tmpMatrix;
            matrix.reset();
            matrix.setRotate(-uPiece.getAngle());
            float[] rotatedPoints = Arrays.copyOf(drawablePoints, drawablePoints.length);
            matrix.mapPoints(rotatedPoints);
            matrix.mapPoints(cellPoints);
            RectF drawableBounds = toBounds(rotatedPoints);
            RectF cellBounds = toBounds(cellPoints);
            // A positive left or top, or a negative right or bottom, is an uncovered gap. For
            // example, drawable left 10 against cell left 0 leaves a gap of 10, and offsets then
            // hold only those gaps.
            float left = drawableBounds.left - cellBounds.left;
            float top = drawableBounds.top - cellBounds.top;
            float right = drawableBounds.right - cellBounds.right;
            float bottom = drawableBounds.bottom - cellBounds.bottom;
            float[] offsets = new float[]{left > 0.0F ? left : 0.0F, top > 0.0F ? top : 0.0F, right < 0.0F ? right : 0.0F, bottom < 0.0F ? bottom : 0.0F};
            matrix.reset();
            matrix.setRotate(uPiece.getAngle());
            // Treats the four offsets as two points and rotates them back to screen orientation.
            matrix.mapPoints(offsets);
            return offsets;
        }
    }

    private static Matrix createFitMatrix(cell.PuzzleCell cell, int drawableWidth, int drawableHeight, float padding) {
        RectF cellBounds = cell.getBounds();
        Matrix matrix = new Matrix();
        float scale;
        // Centres the drawable on the cell first. drawableWidth / 2 is integer division, so a
        // width of 101 shifts by 50.
        matrix.postTranslate(cellBounds.centerX() - (float) (drawableWidth / 2), cellBounds.centerY() - (float) (drawableHeight / 2));
        // Center-crop scale about the cell centre. For a 200 by 100 cell and a 100 by 100
        // drawable, 20000 is not greater than 10000 is false in reverse: 100*100 > 200*100 fails,
        // so the scale is (200 + padding) / 100, which is 2 with no padding, and the drawable
        // covers the cell.
        scale = cellBounds.height() * (float) drawableWidth > cellBounds.width() * (float) drawableHeight ? (cellBounds.height() + padding) / (float) drawableHeight : (cellBounds.width() + padding) / (float) drawableWidth;
        matrix.postScale(scale, scale, cellBounds.centerX(), cellBounds.centerY());
        Log.d("collageNew", "matrix = " + matrix.toString());
        return matrix;
    }

    public static Matrix createItemMatrix(PuzzlePiece uPiece, float padding) {
        return createDrawableMatrix(uPiece.getCell(), uPiece.getDrawable(), padding);
    }

    public static Matrix createDrawableMatrix(cell.PuzzleCell cell, Drawable drawable, float padding) {
        return createFitMatrix(cell, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), padding);
    }

    public static float[] toPoints(RectF block) {
        return new float[]{block.left, block.top, block.right, block.top, block.right, block.bottom, block.left, block.bottom};
    }

    public static float getRotation(Matrix matrix) {
        // Index 1 is MSKEW_X and index 0 is MSCALE_X; the constant converts radians to degrees. A
        // 30 degree rotation gives MSKEW_X -0.5 and MSCALE_X 0.866, so atan2 gives -30 and the
        // negation returns 30.
        return (float) (-(Math.atan2(getMatrixValue(matrix, 1), getMatrixValue(matrix, 0)) * 57.29577951308232D));
    }

    public static float getScale(Matrix matrix) {
        // Indexes 0 and 3 are MSCALE_X and MSKEW_Y. For scale s combined with any rotation they
        // are s cos and s sin, so the root is s.
        return (float) Math.sqrt(Math.pow(getMatrixValue(matrix, 0), 2.0D) + Math.pow(getMatrixValue(matrix, 3), 2.0D));
    }

    public static float getMatrixValue(Matrix matrix, int index) {
        float[] values = tmpValues;
        matrix.getValues(values);
        return values[index];
    }

    public static float getMinScale(PuzzlePiece uPiece) {
        if (uPiece == null) {
            return 1.0F;
        } else {
            float[] cellPoints = toPoints(uPiece.getCell().getBounds());
            Matrix matrix = tmpMatrix;
            matrix.reset();
            matrix.setRotate(-uPiece.getAngle());
            matrix.mapPoints(cellPoints);
            RectF cellBounds = toBounds(cellPoints);
            // Takes the larger ratio so both dimensions cover the cell. A 200 by 100 cell over a
            // 100 by 100 mapped size gives max(2, 1), so 2.
            return Math.max(cellBounds.width() / uPiece.getMappedWidth(), cellBounds.height() / uPiece.getMappedHeight());
        }
    }

    /**
     * Uses the given angle rather than the piece's angle. It maps into new arrays, so the piece's
     * own point arrays stay unchanged.
     */
    static boolean fitsWithin(PuzzlePiece uPiece, float angle) {
        float[] drawablePoints = uPiece.getDrawablePoints();
        float[] cellPoints = toPoints(uPiece.getCell().getBounds());
        float[] mappedDrawablePoints = new float[8];
        float[] mappedCellPoints = new float[8];
        Matrix matrix = tmpMatrix;
        matrix.reset();
        matrix.setRotate(-angle);
        matrix.mapPoints(mappedDrawablePoints, drawablePoints);
        matrix.mapPoints(mappedCellPoints, cellPoints);
        return toBounds(mappedDrawablePoints).contains(toBounds(mappedCellPoints));
    }

    public static RectF toBounds(float[] points) {
        RectF bounds = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        // Reads the array as x, y pairs; a trailing odd value is ignored.
        for(int i = 1; i < points.length; i += 2) {
            // round coordinates to one decimal place
            float x = (float)Math.round(points[i - 1] * 10.0F) / 10.0F;
            float y = (float)Math.round(points[i] * 10.0F) / 10.0F;
            bounds.left = x < bounds.left ? x : bounds.left;
            bounds.top = y < bounds.top ? y : bounds.top;
            bounds.right = x > bounds.right ? x : bounds.right;
            bounds.bottom = y > bounds.bottom ? y : bounds.bottom;
        }
        // With no points the rectangle stays from +infinity to -infinity, and sort swaps that to
        // -infinity to +infinity.
        bounds.sort();
        return bounds;
    }
}
