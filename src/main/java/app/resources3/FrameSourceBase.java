package app.resources3;

/**
 * A numbered set of frames.
 */
public interface FrameSourceBase {
    int getCount();
}
