package sticker;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

/**
 * A marker over a body or face region for the reshape tools. Its type tells the region, its radius
 * the reach of the deformation; onStartDeform keeps the centre and radius where a slider drag began.
 */
public class BeautySticker extends DrawableSticker {
    public static final int DEFAULT_SIZE = 200;

    private final int type;
    private int radius;
    private PointF startCenter;
    private int startRadius;

    public BeautySticker(Context context, int type, Drawable drawable) {
        this(context, type, drawable, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    /** A height of 0 or less makes the marker square. */
    public BeautySticker(Context context, int type, Drawable drawable, int width, int height) {
        super(drawable, width, height > 0 ? height : width);
        this.type = type;
        this.radius = width / 2;
    }

    public int getType() {
        return type;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void onStartDeform() {
        startCenter = getMappedCenterPoint();
        startRadius = radius;
    }

    public PointF getStartCenter() {
        return startCenter;
    }

    public int getStartRadius() {
        return startRadius;
    }
}
