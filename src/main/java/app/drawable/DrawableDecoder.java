/*
 * Glide decoder that accepts every Drawable regardless of options and wraps it unchanged, ignoring
 * the requested width and height; a null source yields null.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import cache.strategy.Resource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {
    @Override
    public boolean handles(Drawable source, Options options) {
        return true;
    }

    @Override
    public Resource<Drawable> decode(Drawable source, int width, int height, Options options) {
        return SimpleDrawableResource.create(source);
    }
}
