package cn.dradaria.neoshare.profile.view;

import static org.junit.Assert.assertEquals;
import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.homepage.adapter.SubscribeAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The likes page's third tab: the labels that the user subscribes to, as the server keeps them. */
@RunWith(RobolectricTestRunner.class)
public class SubscribedLabelsTest {

    /** Ann (10) subscribes to Rain and Night; Bob (20) to Sea. */
    @Before
    public void subscriptions() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("tag", row("id", "21", "name", "Rain"));
        store.add("tag", row("id", "22", "name", "Night"));
        store.add("tag", row("id", "23", "name", "Sea"));
        store.add("tag_subscribe", row("user_id", "10", "tag_id", "21"));
        store.add("tag_subscribe", row("user_id", "20", "tag_id", "23"));
        store.add("tag_subscribe", row("user_id", "10", "tag_id", "22"));
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);
    }

    @Test
    public void theSubscriptionsTabListsTheUsersLabels() throws Exception {
        final SubscribeAdapter labels = adapterOf(subscriptionsTab());
        await("the labels", () -> labels.getDataListSize() == 2);
        assertEquals("Rain", ((NeoLabel) labels.getItems().get(0)).getName());
        assertEquals("Night", ((NeoLabel) labels.getItems().get(1)).getName());
    }

    /** Ann's first page of ten holds the app's own labels 3 and 4, which the tab leaves out. */
    @Test
    public void theNextPageOfSubscriptionsFollowsAFirstPageWithTheAppsOwnLabels() throws Exception {
        Store store = ApiServer.store();
        for (int id : new int[] {3, 4, 24, 25, 26, 27, 28, 29, 30, 31}) {
            store.add("tag", row("id", String.valueOf(id), "name", "Tag " + id));
            store.add("tag_subscribe", row("user_id", "10", "tag_id", String.valueOf(id)));
        }
        ProfileLikeSubscribeFragment tab = subscriptionsTab();
        final SubscribeAdapter labels = adapterOf(tab);
        await("the first page", () -> labels.getDataListSize() == 8);
        tab.onLoadMore();
        await("the second page", () -> labels.getDataListSize() > 8);
        assertEquals(10, labels.getDataListSize());
        assertEquals("Tag 31", ((NeoLabel) labels.getItems().get(9)).getName());
    }

    private static ProfileLikeSubscribeFragment subscriptionsTab() {
        Intent intent = new Intent().putExtra("userId", "10").putExtra("index", 2);
        ProfileLikeDetailActivity page = Robolectric.buildActivity(ProfileLikeDetailActivity.class, intent).setup().get();
        for (android.support.v4.app.Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileLikeSubscribeFragment) {
                return (ProfileLikeSubscribeFragment) fragment;
            }
        }
        return null;
    }

    private static SubscribeAdapter adapterOf(ProfileLikeSubscribeFragment tab) {
        return (SubscribeAdapter) ((RecyclerView) tab.getView().findViewById(R.id.recycler_view)).getAdapter();
    }
}
