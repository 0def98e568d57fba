package gms.cert;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Stand-in for Google Play services' ICertData binder interface, which CertDataProxy implements:
 * the certificate bytes (as a wrapped object) and their hash code.
 */
public interface CertDataInterface extends IInterface {

    IObjectWrapper getCertificate() throws RemoteException;

    int getVersion() throws RemoteException;
}
