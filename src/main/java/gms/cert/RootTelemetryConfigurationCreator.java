/*
 * Rebuilds a RootTelemetryConfiguration from a SafeParcel encoding of five fields: ids 1, 4 and 5
 * are ints, and ids 2 and 3 are booleans. Missing fields stay 0 or false.
 */
package gms.cert;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RootTelemetryConfigurationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int i = 0;
        boolean z1 = false;
        boolean z2 = false;
        int i2 = 0;
        int i3 = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int u = SafeParcelReader.getFieldId(header);
            if (u == 1) {
                i = SafeParcelReader.readInt(parcel, header);
            } else if (u == 2) {
                z1 = SafeParcelReader.readBoolean(parcel, header);
            } else if (u == 3) {
                z2 = SafeParcelReader.readBoolean(parcel, header);
            } else if (u == 4) {
                i2 = SafeParcelReader.readInt(parcel, header);
            } else if (u != 5) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                i3 = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Checks that reading ended exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new RootTelemetryConfiguration(i, z1, z2, i2, i3);
    }

    @Override
    public final Object[] newArray(int i) {
        return new RootTelemetryConfiguration[i];
    }
}
