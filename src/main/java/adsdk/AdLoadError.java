package adsdk;

import com.google.android.gms.ads.LoadAdError;

/** An ad that could not be loaded. */
public class AdLoadError extends AdError {
    public AdLoadError(LoadAdError error) {
        super(error.getCode(), error.getMessage());
    }
}
