package cn.dradaria.neoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.dradaria.neoshare.feed.model.UnsendFeed.State;
import cn.dradaria.neoshare.service.db.UnsendFeedTable.UnsendFeedColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game that runs with the pause switch stops the pending uploads (each unfinished one is marked
 * failed, to be sent again later); when the game ends, sending resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameModeTest {

    private static final int PAUSE_SWITCH = 1 << 5;

    private final Application app = RuntimeEnvironment.getApplication();

    private void pendingUpload(String feedId) {
        ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("time", "2026-12-14 10:00:00");
        values.put("state", State.WAITING.ordinal());
        app.getContentResolver().insert(UnsendFeedColumns.CONTENT_URI, values);
    }

    private int stateOf(String feedId) {
        Cursor c = app.getContentResolver().query(UnsendFeedColumns.CONTENT_URI, new String[] {"state"},
                "feed_id=?", new String[] {feedId}, null);
        try {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("state"));
        } finally {
            c.close();
        }
    }

    /** The system's game-mode broadcast, then the service that the receiver starts, run to its end. */
    private void gameMode(boolean running, int switches) {
        while (shadowOf(app).getNextStartedService() != null) {
            // drop earlier starts
        }
        app.sendBroadcast(new Intent("cn.dradaria.action.GAME_MODE")
                .putExtra("isRunning", running).putExtra("switchs", switches));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(GameModeService.class.getName(), start.getComponent().getClassName());
        GameModeService service = Robolectric.buildService(GameModeService.class, start).create().get();
        service.onHandleIntent(start);
    }

    @Test
    public void aGameWithThePauseSwitchStopsUploadsUntilItEnds() {
        pendingUpload("1");
        gameMode(true, PAUSE_SWITCH);
        assertEquals(State.SEND_FAILED.ordinal(), stateOf("1"));

        // without the pause switch nothing is stopped, and the end of the game resumes sending
        pendingUpload("2");
        gameMode(true, PAUSE_SWITCH - 1);
        assertEquals(State.WAITING.ordinal(), stateOf("2"));
        gameMode(false, PAUSE_SWITCH);

        // a later game pauses again
        gameMode(true, PAUSE_SWITCH);
        assertEquals(State.SEND_FAILED.ordinal(), stateOf("2"));
    }
}
