/*
 * Abstract read-only view of a native ad's content: text fields, icon and image list, price,
 * store, star rating, media and extras, delivered through AdLoadListener.onLoaded.
 */
package nativead;

import ads.AdMedia;

import java.util.List;

@Deprecated
public abstract class NativeAdData {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract AdImage getIcon();

    public abstract List<AdImage> getImages();

    public abstract String getPrice();

    public abstract String getStore();

    /**
     * Boxed type, so an implementation may return null rather than a number.
     */
    public abstract Double getStarRating();

    @Deprecated
    public abstract AdMedia getMediaContent();

    /**
     * Untyped, so callers must cast to whatever the implementation supplies.
     */
    public abstract Object getExtras();

    /**
     * Listener invoked with loaded ad data.
     */
    @Deprecated
    public interface AdLoadListener {

        void onLoaded(NativeAdData appInstallAd);
    }
}
