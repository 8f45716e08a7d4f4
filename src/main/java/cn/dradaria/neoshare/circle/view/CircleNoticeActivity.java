/*
 * Hosts a circle's notices, starting with CircleNoticeListFragment and switching to
 * EditCircleNoticeFragment when a creator or master taps the header button. The back stack entry
 * count decides the mode: 1 means the list, and any other count means the editor. In editor mode,
 * the same header button makes the editor publish. Every lifecycle method is bracketed by
 * ActivityInfo trace calls.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CircleNoticeActivity extends NeoBaseActivity implements
        FragmentManager.OnBackStackChangedListener {

    private static final String logTag = CircleNoticeActivity.class.getSimpleName();

    /**
     * readIntent overwrites this, and sets null if the extra is missing.
     */
    private String circleId = "";

    private boolean isCreatorOrMaster = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // startTraceActivity and endTraceActivity enclose the whole of onCreate.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_notice);
        readIntent();
        setupHeader();
        // Added here and removed in onDestroy; onBackStackChanged keeps the title and header
        // button in step with the mode.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // After re-creation, the fragment manager restores its fragments, so the list is added
        // only on a first start.
        if (savedInstanceState == null) {
            int code = replaceFragment(getContainerId(), CircleNoticeListFragment.newInstance(circleId,
                    isCreatorOrMaster));
            NeoLog.debug(logTag, "onCreate code: " + code);
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void readIntent() {
        Intent intent = getIntent();
        circleId = intent.getStringExtra("circle_id");
        isCreatorOrMaster = intent.getBooleanExtra("is_circle_creator_or_master",
                false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    private int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public void onBackPressed() {
        // With one entry, meaning the list is shown, back finishes the activity instead of popping
        // that last entry.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        NeoLog.debug(logTag, "onBackStackChanged entryCount: " + backStackCount);
        // On the list, only creators or masters get the skinned edit icon. In the editor, everyone
        // gets the "publish" button and the edit title.
        if (backStackCount == 1) {
            this.setTitleText(R.string.circle_notice);
            if (isCreatorOrMaster) {
                showPublishViewWithDrawable(SkinManager.getInstance().getEditIcon());
            } else {
                hidePublishView();
            }
        } else {
            this.setTitleText(R.string.edit_circle_notice);
            showPublishView(R.string.publish);
        }
    }

    @Override
    protected void onNextClick() {
        // In list mode the button opens the editor. Otherwise it finds the editor by its simple
        // class name as tag and publishes, and does nothing if none is found.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            EditCircleNoticeFragment fragment = EditCircleNoticeFragment.newInstance(circleId);
            int code = replaceFragment(getContainerId(), fragment);
            NeoLog.debug(logTag, "circlenotice message code: " + code);
        } else {
            EditCircleNoticeFragment fragment = (EditCircleNoticeFragment) getSupportFragmentManager()
                    .findFragmentByTag(EditCircleNoticeFragment.class.getSimpleName());
            if (fragment != null) {
                fragment.publish();
            }
        }
    }

    private void setupHeader() {
        showBackView();
        setTitleText(R.string.circle_notice);
        // The first header uses profile_edit_dark, while later list-mode changes use SkinManager's
        // edit icon.
        if (isCreatorOrMaster) {
            showPublishViewWithDrawable(R.drawable.profile_edit_dark);
        }
    }

    public void refreshNoticeList() {
        // This pops the editor through onBackPressed and then reloads the list found by its
        // class-name tag. If only the list is on the stack, onBackPressed finishes the activity
        // instead.
        onBackPressed();
        CircleNoticeListFragment fragment = (CircleNoticeListFragment) getSupportFragmentManager()
                .findFragmentByTag(CircleNoticeListFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.refreshData();
        }
    }

    @Override
    protected void updateSpecialViewStubSkin() {
        updatePublishImageRes(SkinManager.getInstance().getEditIcon());
    }

    @Override
    public void finish() {
        super.finish();
        // The finish is reported after super.finish() has run.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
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
