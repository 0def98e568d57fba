/*
 * Binder callback interface through which a service broker reports results. Each method carries a
 * status code, plus the service binder, connection info or service parameter bundle.
 */
package gms.cert;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.zzi;

public interface ServiceCallbacks extends IInterface {

    void onServiceConnected(
            int statusCode, IBinder service, zzi connectionInfo);

    void onPostInitComplete(
            int statusCode, @RecentlyNonNull IBinder service, @RecentlyNonNull Bundle serviceParams);

    void onPostInitStatus(int status, @RecentlyNonNull Bundle serviceParams);
}
