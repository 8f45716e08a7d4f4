package cn.dradaria.neoshare.share;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.view.CustomLabelView;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LinewrapLayout;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The composer's label screen, opened as the composer opens it (the labels picked so far in
 * "selected_ids"): a label searched by name, a label of the user's own, and the used labels.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomLabelActivityTest {

    @Before
    public void signedIn() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        AppUtils.saveList(new ArrayList<NeoLabel>(), "history");
    }

    private static CustomLabelActivity open(String... selected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomLabelActivity.class);
        intent.putStringArrayListExtra("selected_ids", new ArrayList<String>(Arrays.asList(selected)));
        return Robolectric.buildActivity(CustomLabelActivity.class, intent).setup().get();
    }

    /** The list row that shows {@code name}, or null. */
    private static TextView shown(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            if (view.getTag() instanceof TextView && name.equals(((TextView) view.getTag()).getText().toString())) {
                return (TextView) view.getTag();
            }
        }
        return null;
    }

    private static ArrayList<String> picked(Activity screen) {
        return shadowOf(screen).getResultIntent().getStringArrayListExtra("selected_ids");
    }

    @Test
    public void aLabelOfTheUsersOwnIsMadeOnTheServerAndPicked() throws Exception {
        final CustomLabelActivity screen = open("3");
        ((CustomSearchView) screen.findViewById(R.id.label_search)).getEditText().setText("Dusk walk");
        final ListView list = (ListView) screen.findViewById(R.id.label_list);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ApiServer.awaitQuiet();
        await("the offer to make the label", () -> shown(list, "Dusk walk") != null);
        shown(list, "Dusk walk").performClick();
        await("the label made", screen::isFinishing);

        JsonObject made = ApiServer.store().first("tag", "name", "Dusk walk");
        assertEquals("10", made.get("user_id").getAsString());
        assertEquals(Arrays.asList("3", made.get("id").getAsString()), picked(screen));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ArrayList<NeoLabel> used = AppUtils.readList("history");
        assertEquals("Dusk walk", used.get(0).getName());
    }

    @Test
    public void aFoundLabelIsPickedAndTheExactNameComesFirst() throws Exception {
        ApiServer.store().add("tag", row("id", "21", "name", "Seaside town"));
        ApiServer.store().add("tag", row("id", "22", "name", "Seaside"));
        final CustomLabelActivity screen = open();
        ((CustomSearchView) screen.findViewById(R.id.label_search)).getEditText().setText("Seaside");
        final ListView list = (ListView) screen.findViewById(R.id.label_list);
        await("the labels found", () -> shown(list, "Seaside town") != null);
        TextView first = (TextView) list.getAdapter().getView(firstRow(list), null, list).getTag();
        assertEquals("Seaside", first.getText().toString());

        shown(list, "Seaside town").performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("21"), picked(screen));
        assertEquals(2, ApiServer.store().rows("tag").size());
    }

    private static int firstRow(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).getTag() instanceof TextView) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aUsedLabelIsPickedWithATapAndDeletedAfterALongPress() throws Exception {
        ArrayList<NeoLabel> used = new ArrayList<NeoLabel>();
        used.add(new NeoLabel(31, "Rain"));
        used.add(new NeoLabel(32, "Snow"));
        AppUtils.saveList(used, "history");

        CustomLabelActivity screen = open("32");
        LinewrapLayout chips = (LinewrapLayout) screen.findViewById(R.id.used_label);
        assertEquals(2, chips.getChildCount());
        CustomLabelView snow = (CustomLabelView) chips.getChildAt(1);
        snow.performLongClick();
        snow.performClick();
        assertTrue(!screen.isFinishing());
        snow.findViewById(R.id.delete_sbtn).performClick();
        assertEquals(1, chips.getChildCount());
        ArrayList<NeoLabel> left = AppUtils.readList("history");
        assertEquals("Rain", left.get(0).getName());
        assertEquals(1, left.size());

        chips.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("31"), picked(screen));
    }
}
