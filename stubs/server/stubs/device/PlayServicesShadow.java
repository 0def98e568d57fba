package stubs.device;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services on the device (robolectric.properties puts it in every run):
 * Robolectric's device has no Google-signed Play services and Play Store packages, which the library's
 * availability check looks for, so this answers for the device that they are there, of the version the
 * library asks for. The app's Firebase calls then go on to firebase-messaging's stand-in (stubs/lib).
 */
@Implements(GooglePlayServicesUtilLight.class)
public class PlayServicesShadow {

	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		return ConnectionResult.SUCCESS;
	}
}
