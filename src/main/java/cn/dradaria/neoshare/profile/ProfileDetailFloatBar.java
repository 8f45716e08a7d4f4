package cn.dradaria.neoshare.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.CommonUtils;

/**
 * A LinearLayout that acts as the click handler for two tab areas. It tells layout_tab_1 and
 * layout_tab_2 apart by view id and logs clicks on any other view.
 */
public class ProfileDetailFloatBar extends LinearLayout implements View.OnClickListener {

    private OnTabClickListener listener;

    /**
     * Read once from CommonUtils when the view is constructed.
     */
    private boolean featureEnabled = CommonUtils.isFeatureEnabled();

    public interface OnTabClickListener {
    }

    public ProfileDetailFloatBar(final Context context) {
        super(context);
    }

    public ProfileDetailFloatBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileDetailFloatBar(final Context context, final AttributeSet attrs,
                                 final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(final View view) {
        // Clicks are ignored while listener is null.
        if (listener != null) {
            int id = view.getId();
            if (id == R.id.layout_tab_1) {
            } else if (id == R.id.layout_tab_2) {
            } else {
                // Any id other than the two tabs is only logged.
                AppLog.log("Click no event area.");
            }
        }
    }
}
