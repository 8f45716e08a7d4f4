/*
 * Runs the feedback flow in a single container: first a FeedbackTypeFragment, then a
 * DeleteAccountFragment or a FeedbackUploadFragment, picked by the chosen Feedback's content. The
 * back stack entry count decides whether the title bar shows a submit button, and pressing it
 * passes the action to the current fragment, found by tag. selectedType records the choice and is
 * saved across recreation so the submit action still reaches the right fragment.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.profile.model.Feedback;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class FeedbackActivity extends NeoBaseActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String logTag = FeedbackActivity.class.getSimpleName();

    /**
     * Holds the content of the chosen Feedback; "9" selects the delete-account path in both
     * showFeedbackFragment and onNextClick.
     */
    private String selectedType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        showBackView();
        setTitleText(R.string.feedback_title);

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The type picker is added only on first creation; after recreation the fragment manager
        // restores the existing fragments itself.
        if (savedInstanceState == null) {
            int commitStatus = replaceFragment(getContainerId(), new FeedbackTypeFragment());

            NeoLog.debug(logTag, "onCreate code: "+commitStatus);
        } else {
            selectedType = savedInstanceState.getString("selectedType");
            // The restored back stack sends no change, so the submit button is set up here.
            onBackStackChanged();
        }
		ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the listener added in onCreate.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedType", selectedType);
    }

    private int getContainerId() {
        return R.id.fl_container;
    }

    @Override
    public void onBackPressed() {
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        // With one entry the first screen is showing; popping it would leave the container empty,
        // so the activity finishes instead.
        if (entryCount == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }


    public void showFeedbackFragment(Feedback feedback) {
        NeoLog.debug(logTag, feedback.toString());
        int commitStatus;
        selectedType = feedback.getContent();
        // A content of "9" opens the delete-account screen, and every other content opens the
        // upload screen.
        if (TextUtils.equals("9", feedback.getContent())) {
            DeleteAccountFragment deleteAccountFragment = DeleteAccountFragment.newInstance(feedback);
            commitStatus = replaceFragment(getContainerId(), deleteAccountFragment);
        } else {
            FeedbackUploadFragment uploadFragment = FeedbackUploadFragment.newInstance(feedback);
            commitStatus = replaceFragment(getContainerId(), uploadFragment);
        }
        NeoLog.debug(logTag, "switchToUpload code: "+commitStatus);
    }


    @Override
    public void onBackStackChanged() {
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        NeoLog.debug(logTag, "onBackStackChanged entryCount: "+entryCount);
        // One entry means the type picker is showing, so no submit button appears; deeper entries
        // show it in the given red.
        if (entryCount == 1) {
            hidePublishView();
        } else {
            showPublishView(R.string.feedback_submit, ContextCompat.getColor(getContext(), R.color.ffec232d));
        }
    }

    @Override
    protected void onNextClick() {
        super.onNextClick();
        // The lookup expects each fragment to be tagged with its class's simple name. When nothing
        // is found the click does nothing.
        if ("9".equals(selectedType)) {
            DeleteAccountFragment deleteAccountFragment = (DeleteAccountFragment) getSupportFragmentManager()
                    .findFragmentByTag(DeleteAccountFragment.class.getSimpleName());
            if (deleteAccountFragment != null) {
                deleteAccountFragment.onDeleteClicked();
            }
        } else {
            FeedbackUploadFragment feedbackUploadFragment = (FeedbackUploadFragment) getSupportFragmentManager()
                    .findFragmentByTag(FeedbackUploadFragment.class.getSimpleName());

            if (feedbackUploadFragment != null) {
                feedbackUploadFragment.submitFeedback();
            }
        }
    }


    @Override
    public void finish() {
        super.finish();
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
    public void onStop(){
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
