package cn.dradaria.neoshare.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.message.model.SystemMessage;
import cn.dradaria.neoshare.message.model.subtype.LinkMessage;
import cn.dradaria.neoshare.message.model.subtype.UnlockSetWallpaperMessage;
import cn.dradaria.neoshare.network.parser2.SystemMessageParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system message list: each entry becomes the message kind of its sub_type, which knows where a
 * click leads; kinds the app does not know are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemMessageParserTest {

    private static void setAppContext(Object app) throws Exception {
        Field field = XApplication.class.getDeclaredField("mContext");
        field.setAccessible(true);
        field.set(null, app);
    }

    @Before
    public void setUp() throws Exception {
        setAppContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        setAppContext(null);
    }

    @Test
    public void entriesBecomeTheirKindsAndUnknownOnesAreDropped() throws Exception {
        SystemMessageParser parser = new SystemMessageParser();
        parser.parseData("{\"system_message\":["
                + "{\"content\":{\"sub_type\":8,\"msg_id\":\"3\",\"text\":\"New page\","
                + "\"uri\":\"http://127.0.0.1/page\"}},"
                + "{\"content\":{\"sub_type\":8,\"leaderboard_type\":1,\"msg_id\":\"4\"}},"
                + "{\"content\":{\"sub_type\":99,\"msg_id\":\"5\"}},"
                + "{\"other\":{}}]}");
        List<SystemMessage> messages = parser.getSystemMessages();

        assertEquals(2, messages.size());
        assertTrue(messages.get(0) instanceof LinkMessage);
        assertEquals("New page", messages.get(0).getText());
        Intent click = messages.get(0).makeClickJumpIntent();
        assertEquals(WebviewActivity.class.getName(), click.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", click.getStringExtra("url"));

        assertTrue(messages.get(1) instanceof UnlockSetWallpaperMessage);
        assertNull("a wallpaper notice without a page leads nowhere", messages.get(1).makeClickJumpIntent());
    }
}
