/*
 * Runs the two-step feedback flow through a fragment back stack: a type-choosing fragment first,
 * then an upload fragment reached through showUploadFragment. The number of back stack entries
 * drives the title bar. With one entry the publish button is hidden; with more, a submit button
 * appears, and its click (onNextClick) asks the upload fragment to submit. Back on the first entry
 * closes the activity instead of popping it.
 */
package cn.dradaria.neoshare.profile.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.utils.AppLog;

public class FeedbackActivity extends NeoBaseActivity implements
        FragmentManager.OnBackStackChangedListener {
    private static final String TAG = FeedbackActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        showBackView();
        setTitleText(R.string.feedback_title);
        getSupportFragmentManager()
                .addOnBackStackChangedListener(this);
        // Only on a fresh start; after recreation the fragment manager restores the stack itself,
        // and adding again would put a second type fragment on it.
        if (savedInstanceState == null) {
            FeedbackTypeFragment feedbackTypeFragment = new FeedbackTypeFragment();
            int code = switchToFeedback(feedbackTypeFragment);
            AppLog.log(TAG, "onCreate code: " + code);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the destroyed activity gets no further back
        // stack callbacks.
        getSupportFragmentManager()
                .removeOnBackStackChangedListener(this);
    }

    @Override
    public void onBackPressed() {
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        // When only one entry is left, popping it would leave an empty container, so the activity
        // finishes instead.
        if (entryCount == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public final void showUploadFragment(Feedback feedback) {
        AppLog.log(TAG, feedback.toString());
        Fragment fragment = FeedbackUploadFragment.newInstance(feedback);
        int code = switchToFeedback(fragment);
        AppLog.log(TAG, "switchToUpload code: " + code);
    }

    @Override
    public void onBackStackChanged() {
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        AppLog.log(TAG, "onBackStackChanged entryCount: " + entryCount);
        if (entryCount == 1) {
            hidePublishView();
        } else {
            showPublishView(R.string.feedback_submit,
                    ContextCompat.getColor(getContext(), R.color.ffec232d));
        }
    }

    @Override
    protected void onNextClick() {
        super.onNextClick();
        // Looked up by the fragment's simple class name, so this finds it only if switchToFeedback
        // uses that tag. Null means the upload step is not showing, and the click does nothing.
        FeedbackUploadFragment fragment = (FeedbackUploadFragment)
                getSupportFragmentManager()
                .findFragmentByTag(FeedbackUploadFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.submit();
        }
    }
}
