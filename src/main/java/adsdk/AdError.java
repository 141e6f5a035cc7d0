package adsdk;

/** An ad that could not be shown: the Mobile Ads error's code and message. */
public class AdError {
    private final int code;
    private final String message;

    public AdError(com.google.android.gms.ads.AdError error) {
        this(error.getCode(), error.getMessage());
    }

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
