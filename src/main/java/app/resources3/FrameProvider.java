/*
 * Gives a frame object for an index in the collection it serves.
 */
package app.resources3;

import app.edit.HandlerAware;

public interface FrameProvider extends FrameSourceBase {
    HandlerAware getFrame(int index);
}
