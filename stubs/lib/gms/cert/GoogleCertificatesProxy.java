package gms.cert;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.zzo;
import com.google.android.gms.common.zzq;
import com.google.android.gms.common.zzs;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Stand-in for the client side of Google Play services' IGoogleCertificatesApi, which
 * GoogleCertificatesStub.asInterface hands out for a remote binder. Built like CertDataProxy on
 * play-services-basement's binder proxy; the transaction codes are those of the served library.
 */
final class GoogleCertificatesProxy extends com.google.android.gms.internal.common.zza implements GoogleCertificatesApi {
    GoogleCertificatesProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }

    @Override
    public boolean verifyCertificate(zzs query, IObjectWrapper wrapper) throws RemoteException {
        Parcel data = zza();
        writeParcelable(data, query);
        data.writeStrongBinder(wrapper == null ? null : wrapper.asBinder());
        Parcel reply = zzB(5, data);
        boolean verified = reply.readInt() != 0;
        reply.recycle();
        return verified;
    }

    @Override
    public boolean isAvailable() throws RemoteException {
        Parcel reply = zzB(7, zza());
        boolean available = reply.readInt() != 0;
        reply.recycle();
        return available;
    }

    @Override
    public zzq queryCertificate(zzo request) throws RemoteException {
        Parcel data = zza();
        writeParcelable(data, request);
        Parcel reply = zzB(6, data);
        zzq response = reply.readInt() == 0 ? null : zzq.CREATOR.createFromParcel(reply);
        reply.recycle();
        return response;
    }

    /** A present value is written as 1 and its fields, a missing one as 0. */
    private static void writeParcelable(Parcel data, android.os.Parcelable value) {
        if (value == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            value.writeToParcel(data, 0);
        }
    }
}
