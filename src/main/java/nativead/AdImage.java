package nativead;

/**
 * An image of a native ad (its icon or one of its images), as NativeAdData returns it.
 */
public abstract class AdImage {
}
