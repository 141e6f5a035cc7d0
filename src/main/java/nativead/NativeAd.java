/*
 * Declares an ad unit identifier accessor plus nested error and impression callbacks.
 */
package nativead;

@Deprecated
public interface NativeAd {
  interface ErrorListener {
    void onError(NativeAd ad, String message);
  }
  
  interface ImpressionListener {
    void onImpression(NativeAd ad);
  }

  String getAdUnitId();
}
