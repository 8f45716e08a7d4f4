/*
 * Hosts a FavorAndStoreFragment that shows a user's stored items (type 8, the default) or favored
 * items (type 9), under a title built from the type and from whether the profile is the signed-in
 * user's own. Unlike the fans screen, it uses the framework fragment manager and adds a fragment
 * only when main_frame is empty, so a fragment already in place is kept. Double-tapping the title
 * broadcasts "refresh_favor_store" plus the type. The lifecycle overrides wrap the super calls in
 * ActivityInfo trace calls.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.AccountPrefs;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class FavorAndStoreActivity extends AbstractActivity {
    private int type;
    private String userId;
    private boolean isSelfProfile;
    private FavorAndStoreFragment fragment;
    /**
     * Defaults to -1 when the intent has no "store_num" extra, and is passed on to the fragment as
     * it is.
     */
    int storeNum;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        super.showBackView();

        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        type = intent.getIntExtra("type", 8);
        // There is no fallback to the signed-in uid here, so a missing userId extra gives false,
        // because equals(null) returns false.
        isSelfProfile = AccountPrefs.getAppUid(this).equals(userId);
        setupTitle(intent);

        setContentView(R.layout.favor_and_store_layout);
        storeNum = intent.getIntExtra("store_num", -1);
        fragment = (FavorAndStoreFragment) getFragmentManager().findFragmentById(R.id.main_frame);
        // Creating the fragment only when the frame is empty avoids stacking a second copy on top
        // of one that is already there.
        if (fragment == null) {
            fragment = FavorAndStoreFragment.newInstance(type, userId, storeNum);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, fragment);
            ft.show(fragment);
            ft.commit();
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void setupTitle(Intent intent) {
        String prefix = "";
        // type 8 shows stored items, type 9 shows favored items
        if (type == 8) {
            prefix = getString(R.string.my) + getString(R.string.store);
        } else if (type == 9) {
            if (isSelfProfile) {
                prefix = getString(R.string.has_fav);
            } else {
                prefix = getString(R.string.others_favor, intent.getStringExtra("nickName"));
            }
        }
        super.setTitleText(prefix);
    }

    @Override
    protected void onTitleDoubleClick() {
        // The action carries the type, so only the receiver registered for that same type reacts
        // to it.
        sendBroadcast(new Intent("refresh_favor_store" + type));
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(),this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
