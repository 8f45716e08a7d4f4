package cn.dradaria.neoshare.discovery.label;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.share.ImageSelectionActivity;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A label's detail shows the label as the server holds it now, not as the list had it. */
@RunWith(RobolectricTestRunner.class)
public class LabelDetailActivityTest {

    @Before
    public void signedInUserAndTheLabelOnTheServer() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        JsonObject session = new JsonObject();
        session.addProperty("token_id", "t-10");
        session.addProperty("user_id", "10");
        session.addProperty("access_key", "k-10");
        ApiServer.store().add("session", session);
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        cn.dradaria.neoshare.login.AccountPrefs.setKeys("k-10", "s-10");
        JsonObject label = new JsonObject();
        label.addProperty("id", 9);
        label.addProperty("name", "snowfall");
        label.addProperty("type", "normal");
        label.addProperty("totalSubscribe", 4);
        ApiServer.store().add("tag", label);
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }

    @Test
    public void theDetailShowsTheLabelTheServerHolds() throws Exception {
        NeoLabel listed = new NeoLabel();
        listed.setId(9);
        listed.setName("snow");
        listed.setType("normal");
        Intent open = new Intent().putExtra("data", listed);
        LabelDetailActivity detail = Robolectric.buildActivity(LabelDetailActivity.class, open).setup().get();
        TextView title = (TextView) detail.findViewById(R.id.tv_tag_title);
        for (int i = 0; i < 1000 && !"snowfall".contentEquals(title.getText()); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("snowfall", title.getText().toString());
    }

    @Test
    public void theSubscribeButtonSubscribesTheCallerToTheLabel() throws Exception {
        NeoLabel listed = new NeoLabel();
        listed.setId(9);
        listed.setType("normal");
        ApiServer.store().first("tag", "id", "9").addProperty("is_subscribe", true);
        // the user has seen the first-visit guide
        cn.dradaria.neoshare.SecurePrefs.putBoolean(RuntimeEnvironment.getApplication(), "GUIDE_FIRST_LABEL_DETAIL", false);
        LabelDetailActivity detail = Robolectric.buildActivity(LabelDetailActivity.class,
                new Intent().putExtra("data", listed)).setup().get();
        TextView title = (TextView) detail.findViewById(R.id.tv_tag_title);
        await("the label", () -> "snowfall".contentEquals(title.getText()));
        detail.findViewById(R.id.tv_subscribe_or_cancel).performClick();
        await("the subscription", () -> ApiServer.store().where("tag_subscribe", "user_id", "10").size() == 1);
        assertEquals("9", ApiServer.store().first("tag_subscribe", "user_id", "10").get("tag_id").getAsString());
        // reopened, the detail shows the caller's subscription as the server keeps it
        LabelDetailActivity again = Robolectric.buildActivity(LabelDetailActivity.class,
                new Intent().putExtra("data", listed)).setup().get();
        ImageView button = (ImageView) again.findViewById(R.id.tv_subscribe_or_cancel);
        await("the subscribed label", () -> button.getDrawable() != null
                && R.drawable.has_subscribe == shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aSubscribeTheServerRefusesLeavesTheLabelUnsubscribed() throws Exception {
        ApiServer.store().first("tag", "id", "9").addProperty("is_subscribe", true);
        cn.dradaria.neoshare.SecurePrefs.putBoolean(RuntimeEnvironment.getApplication(), "GUIDE_FIRST_LABEL_DETAIL", false);
        NeoLabel listed = new NeoLabel();
        listed.setId(9);
        LabelDetailActivity detail = Robolectric.buildActivity(LabelDetailActivity.class,
                new Intent().putExtra("data", listed)).setup().get();
        ImageView button = (ImageView) detail.findViewById(R.id.tv_subscribe_or_cancel);
        await("the label", () -> "snowfall".contentEquals(((TextView) detail.findViewById(R.id.tv_tag_title)).getText())
                && button.getHeight() > 0);
        // the label is gone from the server by the time the user subscribes
        ApiServer.store().remove("tag", "id", "9");
        tap(detail.getWindow(), button);
        await("the answer", () -> button.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.un_subscribe, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void onTheFirstVisitATapDismissesTheGuideAndJoinOpensThePicker() throws Exception {
        ApiServer.store().first("tag", "id", "9").addProperty("is_subscribe", true);
        NeoLabel listed = new NeoLabel();
        listed.setId(9);
        LabelDetailActivity detail = Robolectric.buildActivity(LabelDetailActivity.class,
                new Intent().putExtra("data", listed)).setup().get();
        View join = detail.findViewById(R.id.join_activity_bottom);
        await("the label", () -> "snowfall".contentEquals(((TextView) detail.findViewById(R.id.tv_tag_title)).getText())
                && join.getHeight() > 0);
        tap(detail.getWindow(), detail.findViewById(R.id.rl_guide_root));
        tap(detail.getWindow(), join);
        assertEquals(ImageSelectionActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
