/*
 * Wraps any drawable without pooling, so recycle does nothing. create maps null to a null
 * resource, and size is estimated at four bytes per intrinsic pixel.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import cache.strategy.Resource;

final class SimpleDrawableResource extends DrawableResource<Drawable> {

    static Resource<Drawable> create(Drawable drawable) {
        if (drawable != null) {
            return new SimpleDrawableResource(drawable);
        } else {
            return null;
        }
    }

    private SimpleDrawableResource(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

    @Override
    public int getSize() {
        // 100 by 50 gives 20000; a zero or negative product, for example when one dimension is -1,
        // is raised to 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) drawable.getClass();
    }
}
