/*
 * Hosts a BusinessCardFragment for one user: start puts the User into the intent as "user", and
 * onCreate reads it back and adds the fragment to fl_business_card unless one is already there.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class BusinessCardActivity extends AbstractActivity {
  private static final String TAG = BusinessCardActivity.class.getSimpleName();
  private User user;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ActivityInfo.startTraceActivity(getClass().getName());
    super.onCreate(savedInstanceState,false);
    setContentView(R.layout.activity_business_card);
    readUserExtra();
    addCardFragment();
    ActivityInfo.endTraceActivity(getClass().getName());
  }

  private void readUserExtra() {
    // Without the extra, user stays null and is still passed to the fragment.
    if (getIntent().hasExtra("user")) {
      user = getIntent().getParcelableExtra("user");
    }
  }

  private void addCardFragment() {
    if (getSupportFragmentManager().findFragmentById(R.id.fl_business_card) != null) {
      return;
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // The fragment is added only when no restored fragment is already present in the
    // container.
    transaction.add(R.id.fl_business_card, BusinessCardFragment.newInstance(user, 1, true));
    // commitAllowingStateLoss does not throw if the activity state was already saved, at the cost
    // that the add may be lost.
    transaction.commitAllowingStateLoss();
  }

  /**
   * The user is read back with getParcelableExtra, so it must travel as a Parcelable.
   */
  public static void start(Activity activity, User user) {
    Intent intent = new Intent(activity, BusinessCardActivity.class);
    intent.putExtra("user", user);
    activity.startActivity(intent);
  }

  @Override
  public void finish() {
    super.finish();
    // The finish trace is reported after super.finish() has run.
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
