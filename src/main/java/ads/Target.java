package ads;

/**
 * The video options that NativeAdOptions carries.
 */
public final class Target {
}
