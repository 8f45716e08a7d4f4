package cn.dradaria.neoshare.homepage.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.view.CircleAggregationActivity;
import cn.dradaria.neoshare.feed.model.User;


import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A user's circles, opened as the profile opens them: its first page lists the circles the user manages. */
@RunWith(RobolectricTestRunner.class)
public class CircleTrendsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Store store;

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        signIn(context, "t-10", me);
    }

    @Test
    public void theFirstPageListsTheCirclesTheUserManages() throws Exception {
        store.add("circle", row("id", "41", "name", "Harbour club", "update_time", "1500000000"));
        store.add("circle", row("id", "42", "name", "Night owls", "update_time", "1500000100"));
        store.add("circle_member", row("circle_id", "41", "user_id", "10", "role", "1"));
        store.add("circle_member", row("circle_id", "42", "user_id", "10", "role", "3"));

        Intent intent = new Intent(context, CircleTrendsActivity.class).putExtra("userId", "10");
        CircleTrendsActivity activity = Robolectric.buildActivity(CircleTrendsActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();

        long end = System.currentTimeMillis() + 10000;
        while (!hasText(root, "Harbour club") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 5000);
        }
        assertTrue(hasText(root, "Harbour club"));
    }

    @Test
    public void aUserWithoutCirclesGetsTheRecommendationPageInsteadOfTheTabs() throws Exception {
        store.add("circle", row("id", "41", "name", "Harbour club", "update_time", "1500000000"));
        store.add("circle_member", row("circle_id", "41", "user_id", "11", "role", "1"));
        Intent intent = new Intent(context, CircleTrendsActivity.class).putExtra("userId", "10");
        final CircleTrendsActivity activity = Robolectric.buildActivity(CircleTrendsActivity.class, intent).setup().get();
        await("the recommendation page", () -> activity.getSupportFragmentManager().findFragmentById(R.id.circle_container) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.circle_trends_layout).getVisibility());

        // the page lists the circle recommended from the store under its header, whose "see all" opens all circles
        await("the recommended circle", () -> hasText(activity.getWindow().getDecorView(), "Harbour club"));
        activity.findViewById(R.id.look_more).performClick();
        assertEquals(CircleAggregationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
