package cn.dradaria.neoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.login.AppStartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The debug build picker: the chosen mode holds for the app that it starts again from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class BuildConfigActivityTest {

    private static void pick(int button, boolean testBuild) {
        BuildConfigActivity picker = Robolectric.buildActivity(BuildConfigActivity.class).setup().get();
        picker.findViewById(button).performClick();

        assertEquals(testBuild, BuildConfig.isTestBuild());
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theChosenModeHoldsWhenTheAppStartsAgain() {
        pick(R.id.test, true);
        pick(R.id.release, false);
    }

    @After
    public void releaseMode() {
        BuildConfig.setTestMode(false);
        assertFalse(BuildConfig.isTestBuild());
    }
}
