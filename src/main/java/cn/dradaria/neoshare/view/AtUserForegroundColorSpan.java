/*
 * A colour span of its own type, so spans made with it can be found apart from plain foreground
 * colour spans.
 */
package cn.dradaria.neoshare.view;

import android.text.style.ForegroundColorSpan;

public class AtUserForegroundColorSpan extends ForegroundColorSpan {

    public AtUserForegroundColorSpan(int color) {
        super(color);
    }
}
