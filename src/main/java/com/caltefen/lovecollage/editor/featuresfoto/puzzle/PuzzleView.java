package com.caltefen.lovecollage.editor.featuresfoto.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.aspect.AspectRatio;

import sticker.EditorCanvas;
import sticker.IconSticker;
import sticker.Sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a PuzzleLayout filled with photos: piece i lies in cell i, with the stickers on top. A tap
 * selects a piece (or deselects it), dragging moves the selected photo inside its cell, and the
 * selected piece can be flipped, turned or given another photo. A touch that starts on a sticker
 * or on one of its icons goes to the sticker layer.
 */
public class PuzzleView extends EditorCanvas {
    private PuzzleLayout puzzleLayout;
    private final List<PuzzlePiece> puzzlePieces = new ArrayList<>();
    private float piecePadding;
    private float pieceRadian;
    private boolean needDrawLine;
    private boolean needDrawOuterLine;
    private boolean touchEnable = true;
    private boolean handlingEnabled = true;
    private int lineSize = 4;
    private int lineColor = Color.WHITE;
    private int selectedLineColor = Color.RED;
    private int handleBarColor = Color.RED;
    private int animateDuration;
    private AspectRatio aspectRatio = new AspectRatio(1, 1);
    private int backgroundResourceMode;
    private PuzzlePiece handlingPiece;
    private PuzzlePiece previousHandlingPiece;
    private PuzzlePiece downPiece;
    private final PointF downPoint = new PointF();
    private final PointF lastPoint = new PointF();
    private boolean moved;
    private boolean stickersEnabled = true;
    private boolean stickerGesture;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPieceSelectedListener onPieceSelectedListener;
    private OnPieceUnSelectedListener onPieceUnSelectedListener;

    public PuzzleView(Context context) {
        this(context, null);
    }

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public void setPuzzleLayout(PuzzleLayout layout) {
        puzzleLayout = layout;
        puzzlePieces.clear();
        handlingPiece = null;
        previousHandlingPiece = null;
        fitLayout();
        invalidate();
    }

    public PuzzleLayout getPuzzleLayout() {
        return puzzleLayout;
    }

    /**
     * Puts the current photos, in order, into the cells of another layout; with more cells than
     * photos the photos repeat.
     */
    public void applyLayoutChange(PuzzleLayout layout) {
        List<Drawable> drawables = new ArrayList<>();
        for (PuzzlePiece piece : puzzlePieces) {
            drawables.add(piece.getDrawable());
        }
        setPuzzleLayout(layout);
        if (drawables.isEmpty()) {
            return;
        }
        for (int i = 0; i < layout.getCellCount(); i++) {
            addPiece(drawables.get(i % drawables.size()));
        }
    }

    /**
     * Lays the layout out in the view's bounds; a layout never laid out is built here, in a unit
     * square while the view has no size yet.
     */
    private void fitLayout() {
        boolean sized = getWidth() > 0 && getHeight() > 0;
        if (puzzleLayout == null || (!sized && puzzleLayout.getCellCount() > 0)) {
            return;
        }
        RectF bounds = sized
                ? new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom())
                : new RectF(0, 0, 1, 1);
        boolean built = !puzzleLayout.getCutLines().isEmpty();
        puzzleLayout.setOuterBounds(bounds);
        if (!built) {
            puzzleLayout.reset();
            puzzleLayout.applyLayout();
        }
        puzzleLayout.setPadding(piecePadding);
        for (int i = 0; i < puzzleLayout.getCellCount(); i++) {
            puzzleLayout.getCell(i).setRadian(pieceRadian);
        }
        for (int i = 0; i < puzzlePieces.size(); i++) {
            puzzlePieces.get(i).setCell(puzzleLayout.getCell(i));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitLayout();
    }

    public void addPiece(Bitmap bitmap) {
        addPiece(new BitmapDrawable(getResources(), bitmap));
    }

    public void addPieces(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            addPiece(bitmap);
        }
    }

    /**
     * The drawable goes into the next empty cell; with every cell filled it is dropped.
     */
    public void addPiece(Drawable drawable) {
        if (puzzleLayout == null) {
            return;
        }
        if (puzzleLayout.getCellCount() == 0) {
            fitLayout();
        }
        if (puzzlePieces.size() >= puzzleLayout.getCellCount()) {
            return;
        }
        puzzlePieces.add(new PuzzlePiece(drawable, puzzleLayout.getCell(puzzlePieces.size())));
        invalidate();
    }

    public List<PuzzlePiece> getPuzzlePieces() {
        return puzzlePieces;
    }

    public void setPiecePadding(float padding) {
        piecePadding = padding;
        if (puzzleLayout != null) {
            puzzleLayout.setPadding(padding);
            for (PuzzlePiece piece : puzzlePieces) {
                piece.fill();
            }
        }
        invalidate();
    }

    public float getPiecePadding() {
        return piecePadding;
    }

    public void setPieceRadian(float radian) {
        pieceRadian = radian;
        if (puzzleLayout != null) {
            for (int i = 0; i < puzzleLayout.getCellCount(); i++) {
                puzzleLayout.getCell(i).setRadian(radian);
            }
        }
        invalidate();
    }

    public float getPieceRadian() {
        return pieceRadian;
    }

    /**
     * Gives the selected piece another photo.
     */
    public void setPhotoBitmap(Bitmap bitmap, String path) {
        if (handlingPiece == null) {
            return;
        }
        handlingPiece.setDrawable(new BitmapDrawable(getResources(), bitmap));
        invalidate();
    }

    public void flipHorizontal() {
        if (handlingPiece != null) {
            handlingPiece.flip(true);
            invalidate();
        }
    }

    public void flipVertical() {
        if (handlingPiece != null) {
            handlingPiece.flip(false);
            invalidate();
        }
    }

    public void rotate(float degrees) {
        if (handlingPiece != null) {
            handlingPiece.rotate(degrees);
            invalidate();
        }
    }

    public PuzzlePiece getHandlingPiece() {
        return handlingPiece;
    }

    public void setHandlingPiece(PuzzlePiece piece) {
        handlingPiece = piece;
    }

    public void setPreviousHandlingPiece(PuzzlePiece piece) {
        previousHandlingPiece = piece;
    }

    public void clearSelection() {
        handlingPiece = null;
        previousHandlingPiece = null;
        invalidate();
    }

    /**
     * The view as it is drawn, at its own size.
     */
    public Bitmap renderBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (puzzleLayout == null) {
            return;
        }
        for (PuzzlePiece piece : puzzlePieces) {
            piece.draw(canvas);
        }
        linePaint.setStrokeWidth(lineSize);
        linePaint.setColor(lineColor);
        List<PuzzleLine> cutLines = puzzleLayout.getCutLines();
        for (PuzzleLine line : puzzleLayout.getLines()) {
            boolean outer = !cutLines.contains(line);
            if (outer ? needDrawOuterLine : needDrawLine) {
                canvas.drawLine(line.getStartPoint().x, line.getStartPoint().y, line.getEndPoint().x, line.getEndPoint().y, linePaint);
            }
        }
        if (handlingPiece != null) {
            linePaint.setColor(selectedLineColor);
            canvas.drawPath(handlingPiece.getCell().getPath(), linePaint);
            // A short bar in the middle of each side marks the selection.
            linePaint.setColor(handleBarColor);
            linePaint.setStrokeWidth(lineSize * 2f);
            PointF[] c = handlingPiece.getCell().getCorners();
            for (int i = 0; i < 4; i++) {
                PointF a = c[i];
                PointF b = c[(i + 1) % 4];
                float mx = (a.x + b.x) / 2f;
                float my = (a.y + b.y) / 2f;
                canvas.drawLine(mx - (b.x - a.x) / 10f, my - (b.y - a.y) / 10f, mx + (b.x - a.x) / 10f, my + (b.y - a.y) / 10f, linePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stickerGesture = stickersEnabled && touchesSticker(x, y);
        }
        if (stickerGesture) {
            return super.onTouchEvent(event);
        }
        if (!touchEnable || puzzleLayout == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPiece = findPiece(x, y);
                downPoint.set(x, y);
                lastPoint.set(x, y);
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - downPoint.x, y - downPoint.y) > lineSize * 2) {
                    moved = true;
                }
                if (moved && handlingPiece != null && downPiece == handlingPiece) {
                    handlingPiece.translate(x - lastPoint.x, y - lastPoint.y);
                    invalidate();
                }
                lastPoint.set(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved && handlingEnabled) {
                    if (downPiece != null && downPiece != handlingPiece) {
                        previousHandlingPiece = handlingPiece;
                        handlingPiece = downPiece;
                        if (onPieceSelectedListener != null) {
                            onPieceSelectedListener.onPieceSelected(handlingPiece, puzzlePieces.indexOf(handlingPiece));
                        }
                    } else if (handlingPiece != null) {
                        previousHandlingPiece = handlingPiece;
                        handlingPiece = null;
                        if (onPieceUnSelectedListener != null) {
                            onPieceUnSelectedListener.onPieceUnSelected();
                        }
                    }
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }

    private boolean touchesSticker(float x, float y) {
        if (getHandlingSticker() != null) {
            for (IconSticker icon : getIcons()) {
                if (icon.isHit(x, y)) {
                    return true;
                }
            }
        }
        for (Sticker sticker : getStickers()) {
            if (sticker.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    private PuzzlePiece findPiece(float x, float y) {
        for (PuzzlePiece piece : puzzlePieces) {
            if (piece.getCell().contains(x, y)) {
                return piece;
            }
        }
        return null;
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    /**
     * With stickers disabled every touch goes to the pieces.
     */
    public void setStickersEnabled(boolean enabled) {
        stickersEnabled = enabled;
        setLocked(!enabled);
    }

    public void setHandlingEnabled(boolean handlingEnabled) {
        this.handlingEnabled = handlingEnabled;
    }

    public void setNeedDrawLine(boolean needDrawLine) {
        this.needDrawLine = needDrawLine;
        invalidate();
    }

    public void setNeedDrawOuterLine(boolean needDrawOuterLine) {
        this.needDrawOuterLine = needDrawOuterLine;
        invalidate();
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
        invalidate();
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        invalidate();
    }

    public void setSelectedLineColor(int selectedLineColor) {
        this.selectedLineColor = selectedLineColor;
    }

    public void setHandleBarColor(int handleBarColor) {
        this.handleBarColor = handleBarColor;
    }

    public void setAnimateDuration(int animateDuration) {
        this.animateDuration = animateDuration;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * 0 a plain colour, 1 a resource, 2 a drawable such as a blurred photo.
     */
    public int getBackgroundResourceMode() {
        return backgroundResourceMode;
    }

    public void setBackgroundResourceMode(int mode) {
        this.backgroundResourceMode = mode;
    }

    public void setOnPieceSelectedListener(OnPieceSelectedListener listener) {
        this.onPieceSelectedListener = listener;
    }

    public void setOnPieceUnSelectedListener(OnPieceUnSelectedListener listener) {
        this.onPieceUnSelectedListener = listener;
    }

    public interface OnPieceSelectedListener {
        void onPieceSelected(PuzzlePiece piece, int position);
    }

    public interface OnPieceUnSelectedListener {
        void onPieceUnSelected();
    }
}
