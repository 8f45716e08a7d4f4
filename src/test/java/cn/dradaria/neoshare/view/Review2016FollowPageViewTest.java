package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The 2016 review hint on the follow page: a signed-in user sees it until closing it for good; a
 * tap opens the review page. A visitor never sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class Review2016FollowPageViewTest {

    @Test
    public void aVisitorSeesNoHint() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(View.GONE, new Review2016FollowPageView(host).getVisibility());
    }

    @Test
    public void aSignedInUserOpensTheReviewAndClosesTheHintForGood() {
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Review2016FollowPageView hint = new Review2016FollowPageView(host);
        assertEquals(View.VISIBLE, hint.getVisibility());

        hint.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ApiConfig.getReview2016Url(), opened.getStringExtra("url"));

        hint.findViewById(R.id.iv_close).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(View.GONE, new Review2016FollowPageView(host).getVisibility());
    }
}
