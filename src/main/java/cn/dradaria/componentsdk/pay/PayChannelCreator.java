/*
 * Rebuilds PayChannel objects and arrays when Android unparcels them; both raw Creator methods
 * forward to typed helpers.
 */
package cn.dradaria.componentsdk.pay;

import android.os.Parcel;
import android.os.Parcelable;

final class PayChannelCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return readChannel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newChannelArray(size);
    }

    public PayChannel readChannel(Parcel parcel) {
        return new PayChannel(parcel);
    }

    /**
     * Returns a typed array, so unparceled arrays hold PayChannel elements.
     */
    public PayChannel[] newChannelArray(int size) {
        return new PayChannel[size];
    }
}
