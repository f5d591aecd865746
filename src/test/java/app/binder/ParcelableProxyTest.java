/*
 * Round-trips calls through a local Binder to check ParcelableProxy. The test proxy builds a
 * request, transacts it and reads the reply, while the Binder side enforces the interface token
 * and answers with either a result or an exception. One test covers a normal reply and the other
 * an exception written into the reply.
 */
package app.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableProxyTest {
    private static final String DESCRIPTOR = "com.weltavex.IDoubler";

    /** The remote side: checks the interface token, then doubles the number or refuses it. */
    private static class Doubler extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws unless the request starts with the DESCRIPTOR token, so a
            // passing call shows that createRequestParcel wrote it.
            data.enforceInterface(DESCRIPTOR);
            int value = data.readInt();
            if (value < 0) {
                // The exception is written into the reply instead of being thrown, and this is
                // what lets the caller's side rethrow it.
                reply.writeException(new IllegalArgumentException("negative: " + value));
            } else {
                reply.writeNoException();
                reply.writeInt(value * 2);
            }
            return true;
        }
    }

    /** A caller's proxy, as a generated one would be written. */
    private static class DoublerProxy extends ParcelableProxy {
        DoublerProxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }

        int twice(int value) throws RemoteException {
            Parcel data = createRequestParcel();
            data.writeInt(value);
            Parcel reply = transact(IBinder.FIRST_CALL_TRANSACTION, data);
            try {
                // The result is read straight away, so the test expects transact to have already
                // consumed the reply's exception header.
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }
    }

    @Test
    public void requestCarriesTheTokenAndTheReplyComesBack() throws RemoteException {
        assertEquals(42, new DoublerProxy(new Doubler()).twice(21));
    }

    @Test
    public void anExceptionWrittenByTheRemoteSideIsThrownHere() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new DoublerProxy(new Doubler()).twice(-1));
        assertEquals("negative: -1", e.getMessage());
    }
}
