package sticker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * A round button drawn at one corner of the selected sticker. Gravity: 0 left-top, 1 right-top,
 * 2 left-bottom, 3 right-bottom.
 */
public class IconSticker extends DrawableSticker implements IconEvent {
    public static final int LEFT_TOP = 0;
    public static final int RIGHT_TOP = 1;
    public static final int LEFT_BOTTOM = 2;
    public static final int RIGHT_BOTTOM = 3;
    public static final float DEFAULT_RADIUS = 30f;

    private final int gravity;
    private final String tag;
    private IconEvent iconEvent;
    private float x;
    private float y;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconSticker(Drawable drawable, int gravity, String tag) {
        super(drawable, (int) (DEFAULT_RADIUS * 2), (int) (DEFAULT_RADIUS * 2));
        this.gravity = gravity;
        this.tag = tag;
        paint.setColor(Color.WHITE);
    }

    public int getGravity() {
        return gravity;
    }

    public String getTag() {
        return tag;
    }

    public IconEvent getIconEvent() {
        return iconEvent;
    }

    public void setIconEvent(IconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** Draws the icon centred at (x, y). */
    public void draw(Canvas canvas, float x, float y) {
        this.x = x;
        this.y = y;
        canvas.drawCircle(x, y, DEFAULT_RADIUS, paint);
        Drawable d = getDrawable();
        if (d != null) {
            d.setBounds((int) (x - DEFAULT_RADIUS), (int) (y - DEFAULT_RADIUS), (int) (x + DEFAULT_RADIUS), (int) (y + DEFAULT_RADIUS));
            d.draw(canvas);
        }
    }

    public boolean isHit(float touchX, float touchY) {
        float dx = touchX - x;
        float dy = touchY - y;
        return dx * dx + dy * dy <= DEFAULT_RADIUS * DEFAULT_RADIUS * 1.5f;
    }

    @Override
    public void onActionDown(EditorCanvas canvas, MotionEvent event) {
        if (iconEvent != null) iconEvent.onActionDown(canvas, event);
    }

    @Override
    public void onActionMove(EditorCanvas canvas, MotionEvent event) {
        if (iconEvent != null) iconEvent.onActionMove(canvas, event);
    }

    @Override
    public void onActionUp(EditorCanvas canvas, MotionEvent event) {
        if (iconEvent != null) iconEvent.onActionUp(canvas, event);
    }
}
