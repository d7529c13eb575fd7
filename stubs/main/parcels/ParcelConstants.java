// Stand-in for Play services' parcel helpers: the write flags for a value returned in a reply.
package parcels;

import android.os.Parcelable;

public final class ParcelConstants {
    public static final int VALUE = Parcelable.PARCELABLE_WRITE_RETURN_VALUE;
}
