package cn.dradaria.neoshare.presentation.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's dialogs: title, message and buttons as the builder sets them; a button closes it; a dialog
 * that rotation recreates closes.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private static final View.OnClickListener NOTHING = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private android.app.Dialog show(Dialog dialog) {
        dialog.showWithDefaultTag(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        return dialog.getDialog();
    }

    @Test
    public void positiveButtonRunsItsListenerAndClosesTheDialog() {
        final boolean[] clicked = {false};
        android.app.Dialog shown = show(new Dialog.DialogBuilder(activity)
                .setTitle("Delete")
                .setMessage("Delete this photo?")
                .setButton(1, "OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicked[0] = true;
                    }
                })
                .setButton(2, "Cancel", NOTHING)
                .build());
        assertTrue(shown.isShowing());
        assertEquals("Delete", ((TextView) shown.findViewById(R.id.title_textview)).getText().toString());
        assertEquals("Delete this photo?", ((TextView) shown.findViewById(R.id.message_textview)).getText().toString());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.divider).getVisibility());

        Button ok = (Button) shown.findViewById(R.id.dialog_button_positive);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(clicked[0]);
        assertFalse(shown.isShowing());
    }

    @Test
    public void aButtonWithoutListenerIsLeftOutAndALoneButtonHasNoDivider() {
        android.app.Dialog shown = show(new Dialog.DialogBuilder(activity)
                .setMessage("Saved")
                .setButton(1, "OK", null)
                .setButton(2, "Close", NOTHING)
                .build());
        assertEquals(View.GONE, shown.findViewById(R.id.title_layout).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.dialog_button_positive).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.divider).getVisibility());
        shown.findViewById(R.id.dialog_button_negative).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shown.isShowing());
    }

    @Test
    public void aDialogThatRotationRecreatesIsClosedInsteadOfShownEmpty() {
        ActivityController<FragmentActivity> rotated = Robolectric.buildActivity(FragmentActivity.class).setup();
        new Dialog.DialogBuilder(rotated.get()).setMessage("Saved").setButton(2, "Close", NOTHING).build()
                .showWithDefaultTag(rotated.get().getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        rotated.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(rotated.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void anExpansionDialogThatRotationRecreatesIsClosedInsteadOfCrashing() {
        ActivityController<FragmentActivity> rotated = Robolectric.buildActivity(FragmentActivity.class).setup();
        new ExpansionDialogFragment.ExpansionDialogFragmentBuilder(rotated.get()).setCustomView(new View(rotated.get()))
                .build().showWithDefaultTag(rotated.get().getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        rotated.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(rotated.get().getSupportFragmentManager().getFragments().isEmpty());
    }
}
