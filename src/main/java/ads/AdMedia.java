package ads;

/**
 * The media content of a native ad, as NativeAdData returns it.
 */
public interface AdMedia {
}
