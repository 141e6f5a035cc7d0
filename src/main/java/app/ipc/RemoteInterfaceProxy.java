/*
 * Base for binder client proxies. createRequestParcel starts each request with the interface
 * token, and transactAndRead sends that request over the wrapped binder and rethrows any exception
 * written into the reply. The caller owns the returned reply and must recycle it.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteInterfaceProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteInterfaceProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    // Sends the call and always recycles the request; the reply is recycled only on failure.
    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    protected final Parcel createRequestParcel() {
        Parcel data = Parcel.obtain();
        // The token is written first so that the receiving stub's enforceInterface check on this
        // descriptor can pass.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }
}
