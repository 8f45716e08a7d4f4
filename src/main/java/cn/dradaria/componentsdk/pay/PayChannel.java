package cn.dradaria.componentsdk.pay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A way to pay shown in the pay screen's list: its type ("alipay", "wxpay", "unionpay"), its title
 * and subtitle, and the colour of its icon.
 */
public class PayChannel implements Parcelable {

    public static final Parcelable.Creator CREATOR = new PayChannelCreator();

    final String type;
    final String title;
    final String subtitle;
    final int iconColor;

    PayChannel(String type, String title, String subtitle, int iconColor) {
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.iconColor = iconColor;
    }

    PayChannel(Parcel parcel) {
        this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(iconColor);
    }
}
