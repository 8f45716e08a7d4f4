package cn.dradaria.neoshare.album;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.jpeg;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiError;
import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.PublishEndpoints;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.album.adapter.AlbumDetailAdapter;
import cn.dradaria.neoshare.album.adapter.AlbumListAdapter;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.model.AlbumType;
import cn.dradaria.neoshare.album.model.ItemAlbumEnd;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.album.view.AlbumTypeCategoryActivity;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.album.AlbumTypeListRequest;
import cn.dradaria.neoshare.view.CommentEditor;
import cn.dradaria.neoshare.view.LoadingView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Albums: one album with its items, comments and the other albums of its type; a comment with a
 * photo; the albums by type; the list of all albums.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Store store;

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    @Before
    public void albums() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("album_type", json("{'id':'1','name':'Seasons','sort':2}"));
        store.add("album_type", json("{'id':'2','name':'Cities','sort':1}"));
        store.add("album", json("{'id':'3','name':'Autumn','cover':'c3','albumTypeId':'1','intro':'Leaves',"
                + "'epilogue':'The end','multi_list':[{'type':3,'title':'Maple','post_id':31,'post_type':1},"
                + "{'type':3,'title':'Oak','post_id':32,'post_type':1}]}"));
        store.add("album", json("{'id':'4','name':'Winter','cover':'c4','albumTypeId':'1','multi_list':[]}"));
        store.add("album", json("{'id':'5','name':'Paris','cover':'c5','albumTypeId':'2','multi_list':[]}"));
        store.add("album_comment", json("{'album_id':'3','user_id':'8','content':'first','create_time':1}"));
        store.add("album_comment", json("{'album_id':'3','user_id':'9','content':'second','create_time':2}"));
    }

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }


    @Test
    public void anAlbumShowsItsItemsItsCommentsNewestFirstAndTheOtherAlbumsOfItsType() throws Exception {
        Intent open = signedInOpeningAlbum3();
        AlbumDetailActivity activity = Robolectric.buildActivity(AlbumDetailActivity.class, open).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.album_detail_listView);
        Adapter shown = list.getAdapter();
        final AlbumDetailAdapter adapter = (AlbumDetailAdapter) (shown instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) shown).getWrappedAdapter() : shown);

        await("the comments", () -> adapter.getCommentCount() == 2);
        assertEquals("Autumn", ((TextView) activity.findViewById(R.id.tv_actionbar_name)).getText().toString());
        assertEquals(3, adapter.getAlbumCount()); // two posts and the end item
        assertEquals("second", adapter.getComment(0).getContent());
        assertEquals("first", adapter.getComment(1).getContent());

        final ItemAlbumEnd end = (ItemAlbumEnd) adapter.getItem(2);
        await("the other albums", () -> end.getAlbums().size() == 1);
        assertEquals(4, end.getAlbums().get(0).getAlbumId());
    }

    @Test
    public void aCommentWithAPhotoIsKeptWithItsPhotoAndShowsAsMadeJustNow() throws Exception {
        Intent open = signedInOpeningAlbum3();
        AlbumDetailActivity activity = Robolectric.buildActivity(AlbumDetailActivity.class, open).setup().get();
        await("the comments", () -> adapter(activity).getCommentCount() == 2);

        // the photo chosen on the comment photo screen comes back to the editor by broadcast
        java.io.File jpeg = jpeg(folder.newFile("lake.jpg"));
        Photo photo = new Photo();
        photo.setUrl(jpeg.getAbsolutePath());
        activity.sendBroadcast(new Intent("cn.dradaria.action.selected_comment_photo").putExtra("photo_detail", photo));
        ShadowLooper.idleMainLooper();
        CommentEditor editor = (CommentEditor) activity.findViewById(R.id.album_detail_commentEdit);
        editor.getEditor().setText("by the lake");
        editor.findViewById(R.id.add_comment_send).performClick();
        await("the photo comment", () -> store.where("album_comment", "album_id", "3").size() == 3);

        // reopened, the album shows the comment with its photo, made just now
        AlbumDetailActivity again = Robolectric.buildActivity(AlbumDetailActivity.class, open).setup().get();
        AlbumDetailAdapter comments = adapter(again);
        await("the comments", () -> comments.getCommentCount() == 3);
        assertEquals("by the lake", comments.getComment(0).getContent());
        assertEquals(store.first("photo_remark", "user_id", "6").get("url").getAsString(),
                comments.getComment(0).getImageUrl());
        View row = comments.getView(comments.getAlbumCount(), null, (ListView) again.findViewById(R.id.album_detail_listView));
        assertEquals(again.getString(R.string.publish_just_now), ((TextView) row.findViewById(R.id.comment_time)).getText().toString());
    }

    /** Signs user 6 in and gives the intent that opens album 3 of type 1. */
    private Intent signedInOpeningAlbum3() {
        store.add("session", json("{'token_id':'t-6','user_id':'6'}"));
        User me = new User();
        me.setUserId("6");
        signIn(RuntimeEnvironment.getApplication(), "t-6", me);
        return new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class)
                .putExtra("neo_album_id", 3).putExtra("album_type_id", 1);
    }

    private static AlbumDetailAdapter adapter(AlbumDetailActivity activity) {
        Adapter shown = ((ListView) activity.findViewById(R.id.album_detail_listView)).getAdapter();
        return (AlbumDetailAdapter) (shown instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) shown).getWrappedAdapter() : shown);
    }

    @Test
    public void theAlbumTypesOpenTheirAlbumsNewestFirst() throws Exception {
        final Object[] types = new Object[1];
        new AlbumTypeListRequest(new ResultCallback<List<AlbumType>>() {
            @Override
            public void onSuccess(List<AlbumType> result) {
                types[0] = result;
            }

            @Override
            public void onFail(NetworkException error) {
                types[0] = error;
            }
        }).execute();
        await("the album types", () -> types[0] != null);
        @SuppressWarnings("unchecked")
        List<AlbumType> loaded = (List<AlbumType>) types[0];
        assertEquals("Cities", loaded.get(0).getTypeName());

        // the explore tab's album row opens the category screen with the types it loaded
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AlbumTypeCategoryActivity.class)
                .putParcelableArrayListExtra("extra_album_type_list", new java.util.ArrayList<>(loaded));
        AlbumTypeCategoryActivity category = Robolectric.buildActivity(AlbumTypeCategoryActivity.class, open)
                .setup().get();
        // the first page holds the albums of every type
        Fragment all = category.getSupportFragmentManager().getFragments().get(0);
        RecyclerView grid = (RecyclerView) all.getView().findViewById(R.id.recycler_view);
        final AlbumListAdapter albums = (AlbumListAdapter) grid.getAdapter();
        await("the albums", () -> albums.getDataItemCount() == 3);
        List<Album> items = albums.getItems();
        assertEquals(5, items.get(0).getAlbumId());
        assertEquals(3, items.get(2).getAlbumId());
    }

    @Test
    public void theListOfAllAlbumsShowsThemNewestFirstAndOpensTheOneTapped() throws Exception {
        AlbumSetActivity all = Robolectric.buildActivity(AlbumSetActivity.class).setup().get();
        ListView list = (ListView) all.findViewById(R.id.album_list);
        await("the albums", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        int first = list.getHeaderViewsCount();
        assertEquals("Paris", ((TextView) list.getChildAt(first).findViewById(R.id.album_name)).getText().toString());
        assertEquals("Autumn", ((TextView) list.getChildAt(first + 2).findViewById(R.id.album_name)).getText().toString());
        list.performItemClick(list.getChildAt(first + 1), first + 1, 0);

        Intent opened = org.robolectric.Shadows.shadowOf(all).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(4, opened.getIntExtra("neo_album_id", -1));
    }

    @Test
    public void theListOfAllAlbumsLeavesItsSpinnerWhenTheServerRefusesIt() throws Exception {
        ApiServer.register("album/list.action", call -> {
            throw new ApiError("1002", "refused");
        });
        try {
            AlbumSetActivity all = Robolectric.buildActivity(AlbumSetActivity.class).setup().get();
            LoadingView loading = (LoadingView) all.findViewById(R.id.loading_view);
            await("the error in place of the spinner", () -> loading.isShowing() && !loading.isLoading());
        } finally {
            new PublishEndpoints().install();
        }
    }
}
