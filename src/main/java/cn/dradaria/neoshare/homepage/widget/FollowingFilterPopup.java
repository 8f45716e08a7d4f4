package cn.dradaria.neoshare.homepage.widget;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.AccountPrefs;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class FollowingFilterPopup extends PopupWindow implements View.OnClickListener {

    private FilterListener listener;

    /**
     * The listener is never set in this class, so a click that gets past the login check only
     * dismisses the popup unless a listener is set elsewhere.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, FollowingFilterPopup.class);
        // When the check returns true, the click stops here and the popup stays open.
        if(AccountPrefs.checkLoginAndNotify((Activity) null)) {
            return;
        }
        switch (v.getId()) {
            case R.id.all_following:
                if (listener != null) {
                    listener.onAllFollowing();
                }
                // The popup closes only after the listener has run.
                dismiss();
                break;
            case R.id.special_following:
                if (listener != null) {
                    listener.onSpecialFollowing();
                }
                dismiss();
                break;
        }
    }

    public interface FilterListener {
        void onSpecialFollowing();
        void onAllFollowing();
    }
}
