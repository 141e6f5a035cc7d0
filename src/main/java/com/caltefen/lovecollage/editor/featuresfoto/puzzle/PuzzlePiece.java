package com.caltefen.lovecollage.editor.featuresfoto.puzzle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import cell.PuzzleCell;

/**
 * One photo in one cell. The matrix places the drawable; drawing clips it to the cell's outline.
 */
public class PuzzlePiece {
    private Drawable drawable;
    private PuzzleCell cell;
    private final Matrix matrix = new Matrix();

    public PuzzlePiece(Drawable drawable, PuzzleCell cell) {
        this.drawable = drawable;
        this.cell = cell;
        fill();
    }

    /**
     * Scales and centres the drawable so that it covers its cell.
     */
    public void fill() {
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            matrix.set(PuzzleMatrixUtils.createItemMatrix(this, 0f));
        }
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(cell.getPath());
        canvas.concat(matrix);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        canvas.restore();
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * A drawable of another size is fitted to the cell again.
     */
    public void setDrawable(Drawable drawable) {
        boolean sameSize = this.drawable.getIntrinsicWidth() == drawable.getIntrinsicWidth()
                && this.drawable.getIntrinsicHeight() == drawable.getIntrinsicHeight();
        this.drawable = drawable;
        if (!sameSize) {
            fill();
        }
    }

    public PuzzleCell getCell() {
        return cell;
    }

    public void setCell(PuzzleCell cell) {
        this.cell = cell;
        fill();
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * The drawable's four corners as placed on the view.
     */
    public float[] getDrawablePoints() {
        float[] points = PuzzleMatrixUtils.toPoints(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        matrix.mapPoints(points);
        return points;
    }

    public float getAngle() {
        return PuzzleMatrixUtils.getRotation(matrix);
    }

    public float getMappedWidth() {
        return PuzzleMatrixUtils.getScale(matrix) * drawable.getIntrinsicWidth();
    }

    public float getMappedHeight() {
        return PuzzleMatrixUtils.getScale(matrix) * drawable.getIntrinsicHeight();
    }

    public void translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
    }

    public void flip(boolean horizontal) {
        RectF bounds = cell.getBounds();
        matrix.postScale(horizontal ? -1 : 1, horizontal ? 1 : -1, bounds.centerX(), bounds.centerY());
    }

    public void rotate(float degrees) {
        RectF bounds = cell.getBounds();
        matrix.postRotate(degrees, bounds.centerX(), bounds.centerY());
        // A turned photo must still cover its cell.
        float factor = PuzzleMatrixUtils.getMinScale(this);
        if (factor > 1) {
            matrix.postScale(factor, factor, bounds.centerX(), bounds.centerY());
        }
    }
}
