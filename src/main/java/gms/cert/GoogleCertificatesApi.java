/*
 * Binder interface of the certificates service: verify a certificate, check availability, and
 * query one; each call can throw RemoteException.
 */
package gms.cert;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.zzo;
import com.google.android.gms.common.zzq;
import com.google.android.gms.common.zzs;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Binder interface of the remote Google certificates service.
 */
public interface GoogleCertificatesApi extends IInterface {

    boolean verifyCertificate(zzs query, IObjectWrapper wrapper) throws RemoteException;

    boolean isAvailable() throws RemoteException;

    zzq queryCertificate(zzo request) throws RemoteException;
}
