package cn.dradaria.neoshare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.label.LabelDetailActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class AppLinkActivity extends AbstractActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
      ActivityInfo.startTraceActivity(this.getClass().getName());
    super.onCreate(savedInstanceState, false);
    setContentView(R.layout.appstart);
    // Lands here on any runtime failure while routing: a null data URI, a link with no path
    // segment, or a non-numeric id reaching Integer.parseInt. The catch finishes the activity so
    // nothing is left on screen.
    try {
      handleAppLink();
    } catch (Exception e) {
      e.printStackTrace();
      finish();
    }
      ActivityInfo.endTraceActivity(this.getClass().getName());
  }

  private void handleAppLink() {
    Intent intent = getIntent();
    Uri uri = intent.getData();
    String scheme = uri.getScheme();
    String host = uri.getHost();
    List<String> paths = uri.getPathSegments();
    String neoshareScheme = "openshare";
    String neoshareHost = "cn.dradaria.neoshare";
    // Links with any other scheme or host start nothing and go straight to finish().
    if (neoshareScheme.equals(scheme) && neoshareHost.equals(host)) {
      // An empty segment list makes get(0) throw, and onCreate's catch turns that into a plain
      // finish.
      String schemoType = paths.get(0);
      if ("profile".equals(schemoType)) {
        String userid = uri.getQueryParameter("userId");
        // The userId value is passed as is and is null when the parameter is absent.
        ProfileInfoFragmentActivity.start(this, userid);
      } else if ("circle".equals(schemoType)) {
        String circleid = uri.getQueryParameter("circleId");
        Intent sintent = new Intent();
        sintent.putExtra("circle_id", circleid);
        sintent.setClass(this, CircleDetailActivity.class);
        startActivity(sintent);
      } else if ("album".equals(schemoType)) {
        String albumid = uri.getQueryParameter("albumId");
        String albumtype = uri.getQueryParameter("albumTypeId");
        // Both ids must be present. If either is missing or empty, the link falls back to the main
        // tabs screen instead of an album page.
        if (TextUtils.isEmpty(albumid) || TextUtils.isEmpty(albumtype)) {
          Intent sintent = new Intent();
          sintent.setClass(this, FragmentTabsActivity.class);
          startActivity(sintent);
        } else {
          Intent sintent = new Intent();
          // Album ids travel as ints: albumId=12&albumTypeId=3 gives extras 12 and 3, while a
          // non-numeric value throws here.
          sintent.putExtra("neo_album_id", Integer.parseInt(albumid));
          sintent.putExtra("album_type_id", Integer.parseInt(albumtype));
          sintent.setClass(this, AlbumDetailActivity.class);
          startActivity(sintent);
        }
      } else if ("contest".equals(schemoType)) {
        String contestid = uri.getQueryParameter("contestId");
        if (TextUtils.isEmpty(contestid)) {
          Intent sintent = new Intent();
          sintent.setClass(this, FragmentTabsActivity.class);
          startActivity(sintent);
        } else {
          Intent sintent = new Intent();
          // The contest screen gets its id as an int under the action_id extra, and an empty
          // contestId goes to the tabs screen instead.
          sintent.putExtra("action_id", Integer.parseInt(contestid));
          sintent.setClass(this, ContestActivity.class);
          startActivity(sintent);
        }
      } else if ("topic".equals(schemoType)) {
        // Topic and feed ids, unlike album, contest and label, are passed as raw strings with no
        // emptiness check. A missing parameter still opens the detail screen, with a null extra.
        String topicid = uri.getQueryParameter("topicId");
        Intent sintent = new Intent();
        sintent.putExtra("subject", topicid);
        sintent.setClass(this, CircleTopicDetailActivity.class);
        startActivity(sintent);
      } else if ("label".equals(schemoType)) {
        String labelid = uri.getQueryParameter("labelId");
        if (TextUtils.isEmpty(labelid)) {
          Intent sintent = new Intent();
          sintent.setClass(this, FragmentTabsActivity.class);
          startActivity(sintent);
        } else {
          Intent sintent = new Intent();
          // The label screen receives a NeoLabel carrying only the parsed id under the data extra,
          // not a bare id.
          NeoLabel model = new NeoLabel();
          model.setId(Integer.parseInt(labelid));
          sintent.putExtra("data", model);
          sintent.setClass(this, LabelDetailActivity.class);
          startActivity(sintent);
        }
      } else if ("feed".equals(schemoType)) {
        String feedId = uri.getQueryParameter("feedId");
        Intent sintent = new Intent();
        sintent.putExtra("feed_id", feedId);
        sintent.setClass(this, FeedDetailActivity.class);
        startActivity(sintent);
      } else {
        // Unknown types fall back to the main tabs screen.
        Intent sintent = new Intent();
        sintent.setClass(this, FragmentTabsActivity.class);
        startActivity(sintent);
      }
    }
    // Reached after every branch, including an unmatched scheme or host, so this routing screen
    // closes right after launching its target.
    finish();
  }

    @Override
    public void finish() {
        // super.finish runs before the agent is told the activity finished.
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
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }


}
