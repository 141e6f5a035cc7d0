/*
 * Client-side binder base that builds request parcels stamped with the service descriptor and
 * sends them synchronously, rethrowing any remote exception.
 */
package appset;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class BinderProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = "com.google.android.gms.appset.internal.IAppSetService";
    }

    protected final Parcel createRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The token is what the receiving stub's enforceInterface checks before it accepts the
        // call.
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    protected final void transactAndReadException(int i, Parcel parcel) {
        try {
            Parcel parcelObtain = Parcel.obtain();
            try {
                // Flags 0 make the call wait for the reply, and readException rethrows any
                // exception the remote side wrote. Both parcels are recycled afterwards, so
                // callers must not touch the request parcel again.
                binder.transact(1, parcel, parcelObtain, 0);
                parcelObtain.readException();
            } finally {
                parcel.recycle();
                parcelObtain.recycle();
            }
        } catch (Throwable throwable) {
            // sneakyRethrow casts through an erased type variable, so checked exceptions such as
            // RemoteException escape without being declared.
            throw sneakyRethrow(throwable);
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    @SuppressWarnings("TypeParameterUnusedInFormals")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
