/*
 * Callback pair for reporting whether a requested ad finished loading or failed.
 */
package app.ads;

public interface AdLoadListener {
    void onAdLoaded();
    void onAdFailed();

}
