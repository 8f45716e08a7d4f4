package org.lasque.tusdk.core.view.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Stand-in for TuSDK's text button (a clickable TextView). */
public class TuSdkTextButton extends TextView {
    public TuSdkTextButton(Context context) {
        super(context);
        setClickable(true);
    }

    public TuSdkTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
