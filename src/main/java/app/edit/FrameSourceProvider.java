package app.edit;

import ixlara.FrameSource;

/**
 * A FrameSource that returns the holder at a given position.
 */
public interface FrameSourceProvider extends FrameSource {
    HandlerAware getFrameSource(int position);
}
