/*
 * Describes one frame as three image files plus a scalable flag, decoding a file on each getFrame
 * or getMask call with no caching. Its FrameProvider is the one imported from app.edit, which
 * shadows the same-named interface in this package.
 */
package app.resources3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import app.edit.FrameProvider;
import app.edit.HandlerAware;

class FrameItem extends FrameImage implements HandlerAware, FrameProvider {

    private boolean scalable = false;
    private String previewPath, thumbnailPath;

    /**
     * The last path argument becomes the base path that loadDrawable uses, while getFrame decodes
     * the first path argument and getMask the second.
     */
    public FrameItem(Context context, int index, String imagePath, String thumbnailPath, String previewPath, boolean isScalable) {
        super(context, index, previewPath);
        this.context = context;
        this.previewPath = imagePath;
        this.thumbnailPath = thumbnailPath;
        this.scalable = isScalable;
    }

    @Override
    public Bitmap getFrame() {
        return BitmapFactory.decodeFile(previewPath);
    }

    @Override
    public boolean isReady() {
        return scalable;
    }

    @Override
    public Bitmap getMask() {
        return BitmapFactory.decodeFile(thumbnailPath);
    }

    @Override
    public void setHandler(Handler handler) {

    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
