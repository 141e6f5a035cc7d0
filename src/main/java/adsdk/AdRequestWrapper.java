package adsdk;

import com.google.android.gms.ads.AdRequest;

/** An ad request as the app builds it, holding the Mobile Ads request. */
public class AdRequestWrapper {
    private final AdRequest request;

    private AdRequestWrapper(AdRequest request) {
        this.request = request;
    }

    public AdRequest getRequest() {
        return request;
    }

    public static class Builder {
        private final AdRequest.Builder builder = new AdRequest.Builder();

        public AdRequestWrapper build() {
            return new AdRequestWrapper(builder.build());
        }
    }
}
