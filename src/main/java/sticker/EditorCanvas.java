package sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Frame that draws stickers over its children. A touch on a sticker selects and drags it, two
 * fingers scale and rotate it, and the icons of the selected sticker run their IconEvent. Touches
 * elsewhere are reported to the listener as plain points. While locked, touches pass through.
 */
public class EditorCanvas extends FrameLayout {

    /** Callbacks of the sticker layer; each has an empty default. */
    public interface StickerListener {
        default void onStickerAdded(Sticker sticker) {
        }

        default void onStickerSelected(Sticker sticker) {
        }

        default void onStickerDeselected() {
        }

        default void onStickerTouchedDown(Sticker sticker) {
        }

        default void onStickerMoved(Sticker sticker) {
        }

        default void onStickerDragFinished(Sticker sticker) {
        }

        default void onStickerZoomFinished(Sticker sticker) {
        }

        default void onStickerFlipped(Sticker sticker) {
        }

        default void onStickerDoubleTapped(Sticker sticker) {
        }

        default void onStickerDeleted(Sticker sticker) {
        }

        default void onStickersCleared() {
        }

        default void onTextStickerEdit(Sticker sticker) {
        }

        default void onTouchDown(float x, float y) {
        }

        default void onTouchMove(float x, float y) {
        }

        default void onTouchUp(float x, float y) {
        }

        /** A drag of the handled sticker has begun: its first move after touch down. */
        default void onStickerStarted(Sticker sticker) {
        }

        default void onCanvasScrolled(float dx, float dy) {
        }

        default void onCanvasZoomed(float scaleX, float scaleY) {
        }

        default void onCanvasRotated(float angleX, float angleY) {
        }
    }

    private enum Mode { NONE, DRAG, ZOOM_WITH_TWO_FINGER, ICON, POINT }

    private static final long DOUBLE_TAP_MS = 300;
    private static final float SNAP_PX = 20f;

    private final List<Sticker> stickers = new ArrayList<>();
    private final List<IconSticker> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix downMatrix = new Matrix();
    private final Matrix moveMatrix = new Matrix();
    private StickerListener stickerListener;
    private Sticker handlingSticker;
    private Sticker lastHandlingSticker;
    private IconSticker currentIcon;
    private Mode mode = Mode.NONE;
    private boolean locked;
    private boolean constrained;
    private boolean pinchScalable = true;
    private boolean drawCirclePoint;
    private boolean snapEnabled;
    private boolean rotatable = true;
    private boolean draggable = true;
    private boolean touchEnabled = true;
    private boolean dragStarted;
    private int circleRadius = 40;
    private float downX, downY, oldDistance, oldRotation;
    private float touchX = -1, touchY = -1;
    private PointF midPoint = new PointF();
    private long lastClickTime;

    public EditorCanvas(Context context) {
        this(context, null);
    }

    public EditorCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.argb(120, 255, 255, 255));
    }

    public void setStickerListener(StickerListener listener) {
        stickerListener = listener;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setIcons(List<IconSticker> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        invalidate();
    }

    public List<IconSticker> getIcons() {
        return Collections.unmodifiableList(icons);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    /** Keeps a dragged sticker's centre inside the canvas. */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /** While editable, stickers take touches; otherwise the canvas is locked. */
    public void setEditable(boolean editable) {
        setLocked(!editable);
    }

    /** With snap on, a dragged sticker's centre snaps to the canvas's centre lines when near them. */
    public boolean isSnapEnabled() {
        return snapEnabled;
    }

    public void setSnapEnabled(boolean enabled) {
        snapEnabled = enabled;
    }

    /** Whether two fingers also rotate the selected sticker (they always scale it when pinch-scalable). */
    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    /** Whether one finger moves the selected sticker. */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /** While off, touches outside the stickers and their icons pass through the canvas. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Whether two fingers may scale and rotate the selected sticker. */
    public void setPinchScalable(boolean scalable) {
        pinchScalable = scalable;
    }

    /** Shows a circle of circleRadius under the finger while touching outside stickers. */
    public void setDrawCirclePoint(boolean draw) {
        drawCirclePoint = draw;
        invalidate();
    }

    public void setCircleRadius(int radius) {
        circleRadius = radius;
        invalidate();
    }

    public Sticker getHandlingSticker() {
        return handlingSticker;
    }

    public void setHandlingSticker(Sticker sticker) {
        if (handlingSticker != null) {
            lastHandlingSticker = handlingSticker;
            handlingSticker.setHandling(false);
        }
        handlingSticker = sticker;
        if (sticker != null) sticker.setHandling(true);
        invalidate();
    }

    /** Puts the sticker back on the canvas where its matrix places it, if it is not there, and selects it. */
    public void restoreSticker(Sticker sticker) {
        if (!stickers.contains(sticker)) stickers.add(sticker);
        if (handlingSticker != sticker) setHandlingSticker(sticker);
        sticker.setHandling(true);
        invalidate();
    }

    public Sticker getLastHandlingSticker() {
        return lastHandlingSticker;
    }

    /** Selects again the sticker that was handled before the last setHandlingSticker. */
    public void restoreHandlingSticker() {
        if (lastHandlingSticker != null && stickers.contains(lastHandlingSticker)) {
            handlingSticker = lastHandlingSticker;
            handlingSticker.setHandling(true);
            invalidate();
        }
    }

    /** Adds the sticker centred and scaled to at most half the canvas, and selects it. */
    public void addSticker(Sticker sticker) {
        if (getWidth() == 0 || getHeight() == 0) {
            post(() -> addSticker(sticker));
            return;
        }
        float scale = Math.min(1f, Math.min(getWidth() / 2f / sticker.getWidth(), getHeight() / 2f / sticker.getHeight()));
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f, (getHeight() - sticker.getHeight() * scale) / 2f);
        sticker.setMatrix(m);
        placeSticker(sticker);
    }

    /** Adds the sticker unscaled with its top-left corner at (x, y), and selects it. */
    public void addStickerAt(Sticker sticker, int x, int y) {
        Matrix m = new Matrix();
        m.postTranslate(x, y);
        sticker.setMatrix(m);
        placeSticker(sticker);
    }

    private void placeSticker(Sticker sticker) {
        stickers.add(sticker);
        setHandlingSticker(sticker);
        if (stickerListener != null) stickerListener.onStickerAdded(sticker);
    }

    public boolean remove(Sticker sticker) {
        if (!stickers.remove(sticker)) return false;
        if (handlingSticker == sticker) handlingSticker = null;
        if (stickerListener != null) stickerListener.onStickerDeleted(sticker);
        invalidate();
        return true;
    }

    public boolean removeCurrentSticker() {
        return handlingSticker != null && remove(handlingSticker);
    }

    public void removeAllStickers() {
        stickers.clear();
        handlingSticker = null;
        lastHandlingSticker = null;
        if (stickerListener != null) stickerListener.onStickersCleared();
        invalidate();
    }

    public void flipCurrentSticker() {
        if (handlingSticker == null) return;
        handlingSticker.setFlippedHorizontally(!handlingSticker.isFlippedHorizontally());
        if (stickerListener != null) stickerListener.onStickerFlipped(handlingSticker);
        invalidate();
    }

    public void alignHorizontally() {
        if (handlingSticker == null) return;
        PointF c = handlingSticker.getMappedCenterPoint();
        handlingSticker.getMatrix().postTranslate(getWidth() / 2f - c.x, 0);
        invalidate();
    }

    public void editCurrentSticker() {
        if (handlingSticker != null && stickerListener != null) stickerListener.onTextStickerEdit(handlingSticker);
    }

    /** Scales and rotates the handled sticker so that its corner follows the event's point. */
    public void zoomAndRotateCurrentSticker(MotionEvent event) {
        if (handlingSticker == null) return;
        PointF c = handlingSticker.getMappedCenterPoint();
        float newDistance = distance(c.x, c.y, event.getX(), event.getY());
        float newRotation = rotation(c.x, c.y, event.getX(), event.getY());
        moveMatrix.set(downMatrix);
        if (oldDistance > 0) moveMatrix.postScale(newDistance / oldDistance, newDistance / oldDistance, midPoint.x, midPoint.y);
        if (rotatable) moveMatrix.postRotate(newRotation - oldRotation, midPoint.x, midPoint.y);
        handlingSticker.setMatrix(moveMatrix);
        invalidate();
    }

    public void onZoomFinished() {
        if (handlingSticker != null && stickerListener != null) stickerListener.onStickerZoomFinished(handlingSticker);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (handlingSticker != null && handlingSticker.isHandling() && !locked) {
            float[] p = handlingSticker.getMappedBoundPoints();
            canvas.drawLine(p[0], p[1], p[2], p[3], borderPaint);
            canvas.drawLine(p[0], p[1], p[4], p[5], borderPaint);
            canvas.drawLine(p[2], p[3], p[6], p[7], borderPaint);
            canvas.drawLine(p[6], p[7], p[4], p[5], borderPaint);
            for (IconSticker icon : icons) {
                int g = icon.getGravity();
                icon.draw(canvas, p[(g % 4) * 2], p[(g % 4) * 2 + 1]);
            }
        }
        if (drawCirclePoint && mode == Mode.POINT && touchX >= 0) {
            canvas.drawCircle(touchX, touchY, circleRadius, circlePaint);
        }
    }

    private IconSticker findIcon(float x, float y) {
        if (handlingSticker == null) return null;
        for (IconSticker icon : icons) {
            if (icon.isHit(x, y)) return icon;
        }
        return null;
    }

    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) return stickers.get(i);
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked) return super.onInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return findIcon(ev.getX(), ev.getY()) != null || findSticker(ev.getX(), ev.getY()) != null;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) return super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pinchScalable && handlingSticker != null && event.getPointerCount() == 2) {
                    oldDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    oldRotation = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    midPoint = new PointF((event.getX(0) + event.getX(1)) / 2f, (event.getY(0) + event.getY(1)) / 2f);
                    downMatrix.set(handlingSticker.getMatrix());
                    mode = Mode.ZOOM_WITH_TWO_FINGER;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event, x, y);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == Mode.ZOOM_WITH_TWO_FINGER) {
                    onZoomFinished();
                    mode = Mode.NONE;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event, x, y);
                return true;
            default:
                return true;
        }
    }

    private boolean onTouchDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        currentIcon = findIcon(downX, downY);
        if (currentIcon != null) {
            mode = Mode.ICON;
            PointF c = handlingSticker.getMappedCenterPoint();
            midPoint = c;
            oldDistance = distance(c.x, c.y, downX, downY);
            oldRotation = rotation(c.x, c.y, downX, downY);
            downMatrix.set(handlingSticker.getMatrix());
            currentIcon.onActionDown(this, event);
            return true;
        }
        Sticker touched = findSticker(downX, downY);
        if (touched != null) {
            mode = Mode.DRAG;
            dragStarted = false;
            if (touched != handlingSticker) {
                setHandlingSticker(touched);
                if (stickerListener != null) stickerListener.onStickerSelected(touched);
            }
            // Brought to the front so it is drawn over the others while handled.
            stickers.remove(touched);
            stickers.add(touched);
            downMatrix.set(touched.getMatrix());
            if (stickerListener != null) stickerListener.onStickerTouchedDown(touched);
            invalidate();
            return true;
        }
        if (!touchEnabled) return false;
        mode = Mode.POINT;
        if (handlingSticker != null) {
            setHandlingSticker(null);
            if (stickerListener != null) stickerListener.onStickerDeselected();
        }
        touchX = downX;
        touchY = downY;
        if (stickerListener != null) stickerListener.onTouchDown(downX, downY);
        invalidate();
        return true;
    }

    private void onTouchMove(MotionEvent event, float x, float y) {
        switch (mode) {
            case DRAG:
                if (handlingSticker == null || !draggable) return;
                if (!dragStarted) {
                    dragStarted = true;
                    if (stickerListener != null) stickerListener.onStickerStarted(handlingSticker);
                }
                moveMatrix.set(downMatrix);
                moveMatrix.postTranslate(x - downX, y - downY);
                handlingSticker.setMatrix(moveMatrix);
                if (constrained) constrain(handlingSticker);
                if (snapEnabled) snap(handlingSticker);
                if (stickerListener != null) stickerListener.onStickerMoved(handlingSticker);
                break;
            case ZOOM_WITH_TWO_FINGER:
                if (handlingSticker == null || event.getPointerCount() < 2) return;
                float d = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                float r = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                moveMatrix.set(downMatrix);
                moveMatrix.postScale(d / oldDistance, d / oldDistance, midPoint.x, midPoint.y);
                if (rotatable) moveMatrix.postRotate(r - oldRotation, midPoint.x, midPoint.y);
                handlingSticker.setMatrix(moveMatrix);
                break;
            case ICON:
                if (currentIcon != null) currentIcon.onActionMove(this, event);
                break;
            case POINT:
                touchX = x;
                touchY = y;
                if (stickerListener != null) stickerListener.onTouchMove(x, y);
                break;
            default:
                return;
        }
        invalidate();
    }

    private void onTouchUp(MotionEvent event, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (mode == Mode.ICON && currentIcon != null) {
            currentIcon.onActionUp(this, event);
        } else if (mode == Mode.DRAG && handlingSticker != null) {
            boolean tapped = Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10;
            if (!tapped && stickerListener != null) stickerListener.onStickerDragFinished(handlingSticker);
            if (tapped && now - lastClickTime < DOUBLE_TAP_MS && stickerListener != null) {
                stickerListener.onStickerDoubleTapped(handlingSticker);
            }
            if (tapped) lastClickTime = now;
        } else if (mode == Mode.POINT) {
            if (stickerListener != null) stickerListener.onTouchUp(x, y);
            touchX = -1;
            touchY = -1;
        }
        mode = Mode.NONE;
        currentIcon = null;
        invalidate();
    }

    private void constrain(Sticker sticker) {
        PointF c = sticker.getMappedCenterPoint();
        float dx = c.x < 0 ? -c.x : (c.x > getWidth() ? getWidth() - c.x : 0);
        float dy = c.y < 0 ? -c.y : (c.y > getHeight() ? getHeight() - c.y : 0);
        sticker.getMatrix().postTranslate(dx, dy);
    }

    /** Moves the sticker's centre onto the canvas's vertical or horizontal centre line when within SNAP_PX of it. */
    private void snap(Sticker sticker) {
        PointF c = sticker.getMappedCenterPoint();
        float dx = Math.abs(getWidth() / 2f - c.x) < SNAP_PX ? getWidth() / 2f - c.x : 0;
        float dy = Math.abs(getHeight() / 2f - c.y) < SNAP_PX ? getHeight() / 2f - c.y : 0;
        sticker.getMatrix().postTranslate(dx, dy);
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    private static float rotation(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }
}
