/*
 * Caches the four views of one pay channel row.
 */
package cn.dradaria.componentsdk.pay;

import android.widget.ImageView;
import android.widget.TextView;

class PayViewHolder {
    ImageView iconView;
    TextView titleView;
    TextView subtitleView;
    ImageView checkView;
}
