package cn.dradaria.neoshare.photocontest;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A contest work: its photos as the API server holds the work's album, with the entrant's name,
 * and a tapped photo opened in the pager among the others.
 */
@RunWith(RobolectricTestRunner.class)
public class ContestWorkTest {

    @Test
    public void theWorksPhotosShowAndATappedOneOpensInThePager() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("session", TestSupport.row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        JsonObject album = TestSupport.row("id", "501", "name", "Lakeside", "real_name", "Ann Lee");
        JsonArray photos = new JsonArray();
        photos.add(TestSupport.row("url", "w/1.jpg"));
        photos.add(TestSupport.row("url", "w/2.jpg"));
        album.add("photos", photos);
        ApiServer.store().add("album", album);

        ContestAlbum work = new ContestAlbum();
        work.albumId = "501";
        work.title = "Lakeside";
        work.info = "Morning mist";
        Bundle data = new Bundle();
        data.putSerializable("contestphoto", work);
        ContestPhotoDetailActivity detail = Robolectric.buildActivity(ContestPhotoDetailActivity.class,
                new Intent().putExtra("data", data)).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.pull_to_refresh_listview);
        TestSupport.await("the photos shown",
                () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);

        assertEquals(detail.getString(R.string.authorname, "Ann Lee"),
                ((TextView) detail.findViewById(R.id.author_name)).getText().toString());
        assertEquals(detail.getString(R.string.work_title) + " Lakeside",
                ((TextView) detail.findViewById(R.id.works_title_tv)).getText().toString());

        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        Intent pager = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(ContestPhotoViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("CurrentPageIndex", -1));
        assertEquals(Arrays.asList("w/1.jpg", "w/2.jpg"), pager.getStringArrayListExtra("UrlList"));

        ContestPhotoViewPagerActivity photo = Robolectric.buildActivity(ContestPhotoViewPagerActivity.class, pager)
                .setup().get();
        assertEquals("Ann Lee", ((TextView) photo.findViewById(R.id.contestphoto_pager_name)).getText().toString());
        assertEquals(1, ((android.support.v4.view.ViewPager) photo.findViewById(R.id.contest_photos)).getCurrentItem());
    }
}
