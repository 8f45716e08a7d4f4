package cn.dradaria.neoshare.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.view.CommentMessageActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The message tab: the unread count of each message kind beside it, and a kind opening its screen
 * with its count cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    private static void setApp(Object app, Object resources, Object resolver) throws Exception {
        String[] names = {"mContext", "mRes", "mContentResolver"};
        Object[] values = {app, resources, resolver};
        for (int i = 0; i < names.length; i++) {
            Field field = XApplication.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            field.set(null, values[i]);
        }
    }

    private Object[] before;

    @Before
    public void setUp() throws Exception {
        before = new Object[3];
        String[] names = {"mContext", "mRes", "mContentResolver"};
        for (int i = 0; i < names.length; i++) {
            Field field = XApplication.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            before[i] = field.get(null);
        }
        setApp(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources(),
                RuntimeEnvironment.getApplication().getContentResolver());
    }

    /** Puts back what the app had: work that the app left running may still read it. */
    @After
    public void tearDown() throws Exception {
        setApp(before[0], before[1], before[2]);
    }

    @Test
    public void kindsShowTheirCountsAndOpenTheirScreens() {
        MessageManager.INSTANCE.increaseMessageCount("key_comment_message_count", 3);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).create().start().get();
        MessageFragment fragment = new MessageFragment();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        View view = fragment.getView();
        TextView commentCount = (TextView) view.findViewById(R.id.comment_num);
        assertEquals("3", commentCount.getText().toString());
        assertEquals(View.VISIBLE, commentCount.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.atmessage_num).getVisibility());

        view.findViewById(R.id.comment_item).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(CommentMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(MessageManager.INSTANCE.isMessageEmpty("key_comment_message_count"));

        view.findViewById(R.id.message_tab_system).performClick();
        assertEquals(1, fragment.getCurrentTab());
        assertEquals(View.VISIBLE, view.findViewById(R.id.system_message_container).getVisibility());
    }
}
