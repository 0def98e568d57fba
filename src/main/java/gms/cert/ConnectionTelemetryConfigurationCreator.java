/*
 * Rebuilds a ConnectionTelemetryConfiguration from a SafeParcel encoding. validateObjectHeader
 * returns the object's end position, and the loop reads one field header at a time, routing by
 * field id. Fields may come in any order, and missing ones keep their defaults of null, false or
 * 0. The six values then go to the constructor in id order, 1 through 6.
 */
package gms.cert;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionTelemetryConfigurationCreator implements
        Parcelable.Creator{

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int v = SafeParcelReader.validateObjectHeader(parcel);
        RootTelemetryConfiguration rootTelemetryConfiguration = null;
        int[] iArr = null;
        int[] iArr2 = null;
        boolean z = false;
        boolean z2 = false;
        int i = 0;

        // Each read moves dataPosition past one field, so the loop ends at the end position.
        while (parcel.dataPosition() < v) {
            int k = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(k)) {
                case 1:
                    rootTelemetryConfiguration = SafeParcelReader.createParcelable(parcel, k, RootTelemetryConfiguration.CREATOR);
                    break;
                case 2:
                    z = SafeParcelReader.readBoolean(parcel, k);
                    break;
                case 3:
                    z2 = SafeParcelReader.readBoolean(parcel, k);
                    break;
                case 4:
                    iArr = SafeParcelReader.createIntArray(parcel, k);
                    break;
                case 5:
                    i = SafeParcelReader.readInt(parcel, k);
                    break;
                case 6:
                    iArr2 = SafeParcelReader.createIntArray(parcel, k);
                    break;
                // Every id outside 1 to 6 is skipped.
                default:
                    SafeParcelReader.skipUnknownField(parcel, k);
            }
        }
        // Checks that reading ended exactly at the object's end, not past it.
        SafeParcelReader.ensureAtEnd(parcel, v);
        return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, z, z2, iArr, i, iArr2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ConnectionTelemetryConfiguration[i];
    }
}
