/*
 * Clears the AppSetIdCache storage once its stored expiry time has passed. An expiry of -1 means
 * none is set, and nothing is cleared.
 */
package appset;

import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.internal.appset.zzi;

final class ExpiryRunnable implements Runnable {
  final AppSetIdCache owner;

  ExpiryRunnable(AppSetIdCache owner, zzi task) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    long expiry = owner.getExpiry();
    if (expiry != -1 && DefaultClock.getInstance().currentTimeMillis() > expiry) {
      AppSetIdCache.clear(AppSetIdCache.getStorage(owner));
    }
  }
}
