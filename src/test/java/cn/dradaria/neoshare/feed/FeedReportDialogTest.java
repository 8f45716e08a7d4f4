package cn.dradaria.neoshare.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;

import cn.dradaria.neoshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The report dialog: one reason at a time across its two rows, handed back as the report code
 * that the server knows (copyright 2); committing without a reason keeps the dialog open.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedReportDialogTest {

    @Test
    public void theChosenReasonIsHandedBackAsItsReportCode() {
        FeedReportDialog dialog = Robolectric.buildActivity(FeedReportDialog.class).setup().get();
        dialog.findViewById(R.id.commit).performClick();
        assertFalse(dialog.isFinishing());

        ((RadioButton) dialog.findViewById(R.id.report_wrong_image)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.report_copyright)).setChecked(true);
        assertFalse(((RadioButton) dialog.findViewById(R.id.report_wrong_image)).isChecked());
        dialog.findViewById(R.id.commit).performClick();

        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(2, shadowOf(dialog).getResultIntent().getIntExtra("report_type", -1));
    }
}
