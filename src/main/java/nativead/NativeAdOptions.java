/*
 * Holds native ad request settings that cannot change once built. Callers chain setters on
 * Builder, then build() hands the builder to the private constructor, which copies each of the
 * seven values into final fields through the package-level static accessors. Later changes to the
 * same Builder do not affect options already built, because the values are copied at build time;
 * the video Target reference, however, is shared rather than copied.
 */
package nativead;

import ads.Target;

/**
 * Immutable set of options, created with {@link Builder}.
 */
@Deprecated
public final class NativeAdOptions {
  private final boolean returnUrlsOnly;
  private final int imageOrientation;
  private final int mediaAspectRatio;
  private final boolean startMuted;
  private final int adChoicesPlacement;
  private final Target videoOptions;
  private final boolean requestMultipleImages;

  /**
   * Private, so Builder.build() is the only way to create instances, and reading every value here
   * fixes the snapshot at build time.
   */
  private NativeAdOptions(Builder builder) {
    returnUrlsOnly = Builder.getReturnUrlsOnlyOf(builder);
    imageOrientation = Builder.getImageOrientationOf(builder);
    mediaAspectRatio = Builder.getMediaAspectRatioOf(builder);
    startMuted = Builder.getStartMutedOf(builder);
    adChoicesPlacement = Builder.getAdChoicesPlacementOf(builder);
    videoOptions = Builder.getVideoOptionsOf(builder);
    requestMultipleImages = Builder.getRequestMultipleImagesOf(builder);
  }

  public int getAdChoicesPlacement() {
    return adChoicesPlacement;
  }

  @Deprecated
  public int getImageOrientation() {
    return imageOrientation;
  }

  public int getMediaAspectRatio() {
    return mediaAspectRatio;
  }

  public Target getVideoOptions() {
    return videoOptions;
  }

  public boolean getStartMuted() {
      return startMuted;
  }

  public boolean getReturnUrlsOnly() {
    return returnUrlsOnly;
  }

  public final boolean getRequestMultipleImages() {
    return requestMultipleImages;
  }

  /**
   * Builder for {@link NativeAdOptions} objects.
   */
  public static final class Builder {
    private boolean returnUrlsOnly = false;
    /**
     * Kept as -1 when setImageOrientation is never called.
     */
    private int imageOrientation = -1;
    private int mediaAspectRatio = 0;
    private boolean startMuted = false;
    /**
     * Stays 1 unless setAdChoicesPlacement overrides it; none of the int setters check a range, so
     * any value passes through to the getters.
     */
    private int adChoicesPlacement = 1;
    /**
     * Null unless setVideoOptions is called, so getVideoOptions can return null.
     */
    private Target videoOptions;
    private boolean requestMultipleImages = false;

    // accessors read by the NativeAdOptions constructor
    static int getAdChoicesPlacementOf(NativeAdOptions.Builder builder) {
      return builder.adChoicesPlacement;
    }

    static int getImageOrientationOf(NativeAdOptions.Builder builder) {
      return builder.imageOrientation;
    }

    static int getMediaAspectRatioOf(NativeAdOptions.Builder builder) {
      return builder.mediaAspectRatio;
    }

    static Target getVideoOptionsOf(NativeAdOptions.Builder builder) {
      return builder.videoOptions;
    }

    static boolean getStartMutedOf(NativeAdOptions.Builder builder) {
      return builder.startMuted;
    }

    static boolean getReturnUrlsOnlyOf(NativeAdOptions.Builder builder) {
      return builder.returnUrlsOnly;
    }

    static boolean getRequestMultipleImagesOf(NativeAdOptions.Builder builder) {
      return builder.requestMultipleImages;
    }

    /**
     * Creates a new {@link NativeAdOptions} object.
     *
     * @return a new {@link NativeAdOptions} object.
     */
    public NativeAdOptions build() {
      // Each call creates a separate instance from the builder's current values, so one Builder
      // can produce several options objects that differ in later settings.
      return new NativeAdOptions(this);
    }

    /**
     * Every setter returns this, so calls can be chained before build().
     */
    public NativeAdOptions.Builder setAdChoicesPlacement(int placement) {
      adChoicesPlacement = placement;
      return this;
    }

    @Deprecated
    public NativeAdOptions.Builder setImageOrientation(int orientation) {
      imageOrientation = orientation;
      return this;
    }

    public NativeAdOptions.Builder setMediaAspectRatio(int ratio) {
      mediaAspectRatio = ratio;
      return this;
    }

    public NativeAdOptions.Builder setRequestMultipleImages(boolean requestMultiple) {
      requestMultipleImages = requestMultiple;
      return this;
    }

    public NativeAdOptions.Builder setStartMuted(boolean muted) {
      startMuted = muted;
      return this;
    }

    public NativeAdOptions.Builder setReturnUrlsOnly(boolean urlsOnly) {
      returnUrlsOnly = urlsOnly;
      return this;
    }

    /**
     * Stores the reference as given; passing null clears any earlier value.
     */
    public NativeAdOptions.Builder setVideoOptions(Target target) {
      videoOptions = target;
      return this;
    }
  }
}
