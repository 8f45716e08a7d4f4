package cn.dradaria.neoshare.discovery.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.dradaria.neoshare.contest.ContestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The label router: a label that the intent carries opens the screen of its kind (a contest its
 * contest page, any tag its detail) with the same extras, and the router closes; without a label
 * it opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NeoLabelSkipActivityTest {

    @Test
    public void aContestLabelOpensItsContestAndATagItsDetail() {
        Intent contest = route("{\"id\":41,\"name\":\"Autumn light\",\"type\":\"activity\"}");
        assertEquals(ContestActivity.class.getName(), contest.getComponent().getClassName());
        assertEquals("{\"id\":41,\"name\":\"Autumn light\",\"type\":\"activity\"}", contest.getStringExtra("datajson"));

        assertEquals(LabelDetailActivity.class.getName(),
                route("{\"id\":9,\"name\":\"snow\",\"type\":\"user_defined_tag\"}").getComponent().getClassName());
        assertEquals(LabelDetailActivity.class.getName(),
                route("{\"id\":9,\"name\":\"snow\"}").getComponent().getClassName());
    }

    @Test
    public void withoutALabelTheRouterOpensNothingAndCloses() {
        NeoLabelSkipActivity router = Robolectric.buildActivity(NeoLabelSkipActivity.class, new Intent()).setup().get();
        assertNull(shadowOf(router).getNextStartedActivity());
        assertTrue(router.isFinishing());
    }

    @Test
    public void anExternalActivityLabelOpensNothingAndTheRouterCloses() {
        assertNull(route("{\"id\":42,\"name\":\"Photo fair\",\"type\":\"external_activity\"}"));
    }

    private static Intent route(String label) {
        Intent intent = new Intent().putExtra("datajson", label);
        NeoLabelSkipActivity router = Robolectric.buildActivity(NeoLabelSkipActivity.class, intent).setup().get();
        assertTrue(router.isFinishing());
        return shadowOf(router).getNextStartedActivity();
    }
}
