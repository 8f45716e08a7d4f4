/*
 * Hosts one award-photo fragment in a plain frame, chosen from the launching intent. Type
 * "external_activity" gets a contest awards fragment built from the contest id and its inner group
 * list. Any other or missing type gets an award photo fragment for the contest id and name.
 */
package cn.dradaria.neoshare.discovery.label;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.photocontest.AwardPhotoFragment;
import cn.dradaria.neoshare.photocontest.PhotoContestAwardsFragment;

public class NeoAwardsPhotosActivity extends AbstractActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.simple_frame_layout);
    showBackView();
    setTitleText(R.string.awards_photo);
    Intent intent = getIntent();
    String type = intent.getStringExtra("type");
    // Falls back to -1 when the intent carries no action_id, and that value is passed to either
    // fragment as it is.
    int contestId = intent.getIntExtra("action_id", -1);
    String actionName = intent.getStringExtra("action_name");
    AppLog.info("NeoAwardsPhotosActivity", "type=" + type + ";contestId=" + contestId);
    Fragment fragment;
    if ("external_activity".equals(type))
      fragment = PhotoContestAwardsFragment.newInstance(contestId, intent.getParcelableArrayListExtra("contest_innergroup"));
    else
      fragment = AwardPhotoFragment.newInstance(contestId, actionName, -1, true);
    // replace removes any fragment already in main_frame, such as one restored with the activity
    // state, so only the newly built fragment is shown.
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.main_frame, fragment);
    transaction.show(fragment);
    transaction.commit();
  }
}
