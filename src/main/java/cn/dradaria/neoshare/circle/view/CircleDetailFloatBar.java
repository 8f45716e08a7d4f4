/*
 * A horizontal bar view whose click handler branches on the view id: the two button ids only test
 * whether a listener is set, and any other id is logged.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.CommonUtils;

public class CircleDetailFloatBar extends LinearLayout implements View.OnClickListener {
    public interface FloatBarListener {
    }
    /**
     * Read once from CommonUtils per instance, when the field initializer runs during
     * construction.
     */
    private boolean enabled = CommonUtils.isFloatBarEnabled();

    private FloatBarListener listener;

    public CircleDetailFloatBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleDetailFloatBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View clickView) {
        int id = clickView.getId();
        if (id == R.id.rl_btn_1) {
            if (listener != null) {
                // the listener declares no callbacks
            }
        } else if (id == R.id.rl_btn_2 && listener != null) {
            // the listener declares no callbacks
        } else {
            AppLog.log("Click no event area.");
        }
    }

}
