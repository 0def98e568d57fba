/*
 * asInterface returns null for a null binder, and the same-process object when it implements
 * GoogleCertificatesApi. Otherwise it wraps the binder in a GoogleCertificatesProxy. The
 * descriptor string must match the one in the constructor.
 */
package gms.cert;

import android.os.IBinder;
import android.os.IInterface;

public abstract class GoogleCertificatesStub extends com.google.android.gms.internal.common.zzb implements GoogleCertificatesApi
{

    public static GoogleCertificatesApi asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");
        if (iInterface instanceof GoogleCertificatesApi) {
            return (GoogleCertificatesApi)iInterface;
        }
        return new GoogleCertificatesProxy(binder);
    }

    protected GoogleCertificatesStub() {
        super("com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }
}
