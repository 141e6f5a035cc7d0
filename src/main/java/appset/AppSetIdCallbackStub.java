/*
 * Receiving side of AppSetIdCallback: it unpacks incoming binder calls and forwards them to
 * onAppSetIdResult.
 */
package appset;

import android.os.Parcel;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;

public abstract class AppSetIdCallbackStub extends BaseStub implements AppSetIdCallback {
  public AppSetIdCallbackStub() {
    super("com.google.android.gms.appset.internal.IAppSetIdCallback");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    // Transaction 1 carries a Status followed by a zzc, which must be read in the order they were
    // written. Any other code returns false, meaning unhandled.
    if (code == 1) {
      onAppSetIdResult(ParcelHelper.readParcelable(data, Status.CREATOR), ParcelHelper.readParcelable(data, zzc.CREATOR));
      return true;
    }
    return false;
  }
}
