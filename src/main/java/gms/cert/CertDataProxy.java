/*
 * Client-side binder proxy for the ICertData descriptor: transaction 1 reads the certificate as a
 * strong binder wrapped in an IObjectWrapper, and transaction 2 reads an int version.
 */
package gms.cert;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class CertDataProxy extends com.google.android.gms.internal.common.zza implements CertDataInterface {
    CertDataProxy(final IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final IObjectWrapper getCertificate() throws RemoteException {
        // The reply is read before recycle, because a recycled parcel must not be used again.
        Parcel reply = zzB(1, zza());
        IObjectWrapper certificate = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return certificate;
    }

    @Override
    public final int getVersion() throws RemoteException {
        Parcel reply = zzB(2, zza());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
}
