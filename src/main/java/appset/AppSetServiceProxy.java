/*
 * Client-side binder proxy to the app set service.
 */
package appset;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.appset.zza;

public final class AppSetServiceProxy extends BinderProxy {
    AppSetServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.appset.internal.IAppSetService");
    }

    public final void requestAppSetId(zza request, AppSetIdCallback appSetIdCallback) {
        // Writes the interface token, the request and then the callback binder, and sends them as
        // transaction 1. transactAndReadException then recycles the parcel.
        Parcel parcel = createRequestParcel();
        ParcelHelper.writeParcelable(parcel, request);
        ParcelHelper.writeInterface(parcel, appSetIdCallback);
        transactAndReadException(1, parcel);
    }
}
