/*
 * Base for frame sources that gather frames from the ResourceManager singleton into a list of
 * HandlerAware holders, which are then served by position through FrameSourceProvider.
 */
package app.edit;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.resources3.FrameProvider;
import app.resources3.ResourceManager;

public abstract class AbstractFrameLoader implements FrameSourceProvider {
    protected Context context;
    protected List<HandlerAware> frames;
    protected FrameProvider source;
    protected boolean loaded;

    public AbstractFrameLoader(Context context) {
        loaded = false;
        frames = new ArrayList<>();
        this.context = context;
    }

    /**
     * Appends to frames without clearing it first. When ResourceManager returns null, nothing is
     * added.
     */
    protected void loadFrames() {
        source = ResourceManager.getInstance().loadFrames();
        if (source != null) {
            for (int i = 0; i < source.getCount(); i++) {
                frames.add(source.getFrame(i));
            }
        }
    }
}
