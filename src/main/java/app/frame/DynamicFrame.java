/*
 * Frame built from an id and a drawable resource passed in at construction, one per FrameMapper
 * entry; getIndex returns that id and the frame starts not ready.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;

class DynamicFrame extends AbstractFrameProvider {
    private int resourceId, frameId;

    public DynamicFrame(Context context, int frameId, int resourceId) {
        super(context);
        this.ready = false;
        this.frameId = frameId;
        this.resourceId = resourceId;
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(resourceId);
    }

    @Override
    public int getIndex() {
        return frameId;
    }
}
