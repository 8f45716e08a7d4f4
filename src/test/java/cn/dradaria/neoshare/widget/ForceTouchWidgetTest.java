package cn.dradaria.neoshare.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.message.model.BreathingInfo;
import cn.dradaria.neoshare.utils.BreathingIconUtils;
import cn.dradaria.neoshare.utils.DateUtils2;

/** The home-screen widget shows the activity that a system message announced, and opens it. */
@RunWith(RobolectricTestRunner.class)
public class ForceTouchWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private View placeWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ForceTouchWidget.class, R.layout.initial_widget_layout);
        return widgets.getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAnnouncedActivityAndATapOpensItsContestPage() {
        BreathingInfo info = new BreathingInfo();
        info.setType(4);
        info.setObjectId("12");
        info.setMsgdigest("Night photos");
        info.setStartTime(1_700_000_000_000L);
        info.setEndTime(1_700_600_000_000L);
        BreathingIconUtils.showBreathIcon(app, info);

        View widget = placeWidget();
        assertEquals(app.getString(R.string.activity_recommend), text(widget, R.id.activity_title));
        assertEquals("Night photos", text(widget, R.id.activity_content));
        assertEquals(app.getString(R.string.activity_time) + DateUtils2.formatMonthDay(1_700_000_000_000L)
                + "-" + DateUtils2.formatMonthDay(1_700_600_000_000L), text(widget, R.id.activity_time));

        widget.findViewById(R.id.widget_content).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ContestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("force_touch_widget", opened.getStringExtra("source"));
        assertEquals(12, ((NeoLabel) opened.getSerializableExtra("data")).getId());
    }

    @Test
    public void withNothingAnnouncedItSaysSoAndATapOpensNothing() {
        View widget = placeWidget();
        assertEquals(app.getString(R.string.app_name), text(widget, R.id.activity_title));
        assertEquals(app.getString(R.string.no_new_update), text(widget, R.id.activity_content));

        widget.findViewById(R.id.widget_content).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
