package cn.dradaria.neoshare.search.view;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The search screen's first tab: before a search it shows the users that the search service
 * recommends; a search shows the users whose nickname holds the words.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void searchServiceKnowsThreeUsers() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("p4_search_user", user("1", "Sea Walker"));
        store.add("p4_search_user", user("2", "Mountain"));
        store.add("p4_search_user", user("3", "seagull"));
    }

    @Test
    public void theUserTabRecommendsUsersThenShowsTheOnesFound() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchUserFragment users = userTab(search);
        assertEquals(names("Sea Walker", "Mountain", "seagull"), shownNames(users, 3));

        search.setSearchText("sea");
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(names("Sea Walker", "seagull"), shownNames(users, 2));
    }

    private static SearchUserFragment userTab(SearchActivity search) {
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchUserFragment) {
                return (SearchUserFragment) fragment;
            }
        }
        throw new AssertionError("no user tab");
    }

    private static List<String> shownNames(SearchBaseFragment<?> tab, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && tab.adapter.getDataCount() != count; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        List<String> names = new ArrayList<>();
        for (Object shown : tab.adapter.getDataList()) {
            names.add(((User) shown).getNickname());
        }
        return names;
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    private static JsonObject user(String id, String nickname) {
        JsonObject row = new JsonObject();
        row.addProperty("userid", id);
        row.addProperty("nickname", nickname);
        row.addProperty("postcount", 4);
        row.addProperty("fancount", 9);
        row.addProperty("relation", "0");
        return row;
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }
}
