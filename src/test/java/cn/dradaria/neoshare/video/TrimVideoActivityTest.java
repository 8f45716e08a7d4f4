package cn.dradaria.neoshare.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;

/** The trim step that the picker opens for a chosen video (ImageSelectionActivity, "Url"). */
@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private TrimVideoActivity open(String video) {
        return Robolectric.buildActivity(TrimVideoActivity.class,
                new Intent(app, TrimVideoActivity.class).putExtra("Url", video).putExtra("feed_id", "feed-2"))
                .setup().get();
    }

    @Test
    public void aReadableVideoIsOfferedWholeForTrimming() {
        String video = "/sdcard/DCIM/walk.mp4";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        TrimVideoActivity trim = open(video);
        assertFalse(trim.isFinishing());
        String cut = ((TextView) trim.findViewById(R.id.cut_time)).getText().toString();
        assertTrue(cut, cut.startsWith(trim.getString(R.string.cut2)) && cut.endsWith(":09"));
        String all = ((TextView) trim.findViewById(R.id.all_time)).getText().toString();
        // start/length as mm:ss: the whole video is selected
        assertTrue(all, all.matches("\\d\\d:00/\\d\\d:09"));
    }

    @Test
    public void lengthsShowAsMinutesAndSecondsInAZoneHalfAnHourOff() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            String video = "/sdcard/DCIM/river.mp4";
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
            TrimVideoActivity trim = open(video);
            assertEquals("00:00/00:09", ((TextView) trim.findViewById(R.id.all_time)).getText().toString());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aVideoWhoseLengthCannotBeReadSendsTheUserBackToTheTabs() {
        TrimVideoActivity trim = open("/sdcard/DCIM/broken.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(app.getString(R.string.video_load_error), toast.getText().toString());
        assertEquals(FragmentTabsActivity.class.getName(),
                shadowOf(trim).getNextStartedActivity().getComponent().getClassName());
        assertTrue(trim.isFinishing());
    }
}
