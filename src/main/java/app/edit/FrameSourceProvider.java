package app.edit;

import app.ixlara.ImageSource;

/**
 * An ImageSource that returns the holder at a given position.
 */
public interface FrameSourceProvider extends ImageSource {
    HandlerAware getFrameSource(int position);
}
