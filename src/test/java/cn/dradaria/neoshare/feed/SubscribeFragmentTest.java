package cn.dradaria.neoshare.feed;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.startedTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.label.NeoLabelListActivity;
import cn.dradaria.neoshare.discovery.model.Tag;
import cn.dradaria.neoshare.feed.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home tab's subscribed page: the labels that the signed-in user subscribes to, as the API
 * server holds them, each with its counts and its posts, and unsubscribed there; with none, a prompt
 * that opens the label list.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeFragmentTest {

    private Store store;

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);
    }

    @Test
    public void theSubscribedPageListsTheUsersLabelsWithTheirPosts() throws Exception {
        store.add("tag", row("id", "5", "name", "Harbours"));
        store.add("tag", row("id", "6", "name", "Not subscribed"));
        store.add("tag_subscribe", row("user_id", "10", "tag_id", "5"));
        store.add("tag_subscribe", row("user_id", "30", "tag_id", "5"));
        store.add("post", row("id", "p-1", "user_id", "20", "tags", "[{\"id\":5,\"name\":\"Harbours\"}]"));

        SubscribeFragment page = openPage();
        ListView list = (ListView) page.getView().findViewById(R.id.hot_label_list_view);
        int first = list.getHeaderViewsCount();
        await("the labels", () -> list.getAdapter().getCount() > first + list.getFooterViewsCount());
        Tag label = (Tag) list.getAdapter().getItem(first);

        assertEquals("Harbours", label.getName());
        assertEquals(2, label.getTotalSubscribe());
        assertTrue(label.getUserIsSubscribe());
        assertEquals("p-1", label.getPosts().get(0).getPostId());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        assertEquals("Harbours", ((TextView) list.findViewById(R.id.label_name)).getText().toString());

        // the label's subscribe button, tapped on a subscribed label, ends the subscription
        list.findViewById(R.id.foucus_btn).performClick();
        await("the unsubscription", () -> store.where("tag_subscribe", "user_id", "10").isEmpty());
        assertEquals(1, store.where("tag_subscribe", "tag_id", "5").size());
    }

    @Test
    public void withNoSubscriptionThePageOffersTheLabelList() throws Exception {
        SubscribeFragment page = openPage();
        View empty = page.getView().findViewById(R.id.feedlist_empty);
        await("the empty page", () -> empty.getVisibility() == View.VISIBLE);

        empty.findViewById(R.id.add_recommend).performClick();
        Intent opened = startedTo(page.getActivity(), NeoLabelListActivity.class);
        assertEquals("hot_tag", opened.getStringExtra("neo_label_type"));
    }

    /** The subscribed page of the home tab's first page. */
    private static SubscribeFragment openPage() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FirstPageFragment firstPage = new FirstPageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, firstPage).commitNow();
        ShadowLooper.idleMainLooper();
        for (Fragment page : firstPage.getChildFragmentManager().getFragments()) {
            if (page instanceof SubscribeFragment) {
                return (SubscribeFragment) page;
            }
        }
        throw new AssertionError("no subscribed page");
    }
}
