/*
 * Base class for client-side binder proxies. A subclass builds a request with createRequestParcel,
 * which writes the interface token first, and passes it to transact, which sends it to the wrapped
 * binder and returns the reply.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ParcelableProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;


    /**
     * The request is recycled in every case. The reply is recycled here only on failure, so the
     * caller owns and recycles a returned reply. readException rethrows any exception the remote
     * side wrote into the reply.
     */
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected final Parcel createRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected ParcelableProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
