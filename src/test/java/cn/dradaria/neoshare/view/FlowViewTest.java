package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.dradaria.neoshare.feed.view.FeedDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A waterfall image opens its post's detail on a tap; a long press is taken and opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class FlowViewTest {

    @Test
    public void aTapOpensThePostsDetailAndALongPressDoesNot() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FlowView image = new FlowView(host, null);

        assertTrue(image.performLongClick());
        assertNull(shadowOf(host).peekNextStartedActivity());
        image.performClick();
        assertEquals(FeedDetailActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
