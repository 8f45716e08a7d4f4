package cn.dradaria.neoshare.feed.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.startedTo;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.CommonUtils;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A remark on a post's photo, as the photo viewer opens it: the remark's text and the photo go to
 * the post's detail, which uploads the photo, has it confirmed as the post's remark and sends the
 * comment that shows it; the API server keeps both.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoRemarkActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRemarkOnAPhotoBecomesAPhotoCommentOfThePost() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        JsonObject post = row("id", "13", "user_id", "20", "create_time", "1500000000");
        post.add("user", row("user_id", "20", "nickname", "bridge walker"));
        store.add("post", post);
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        File jpeg = folder.newFile("bridge.jpg");
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the photo's thumbnail, which the remark sends (the viewer's image load does not finish under Robolectric)
        try (FileOutputStream out = new FileOutputStream(CommonUtils.getThumbnailPath(jpeg.getAbsolutePath()))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // the remark opens the detail unless a detail lies below it: earlier tests' screens are no part of this run
        ActivityStack.getInstance().getActivities().clear();
        Photo photo = new Photo();
        photo.setDetailUrl(jpeg.getAbsolutePath());
        Bundle data = new Bundle();
        data.putParcelable("photos", photo);
        data.putString("feed_id", "13");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoRemarkActivity.class).putExtra("data", data);
        PhotoRemarkActivity remark = Robolectric.buildActivity(PhotoRemarkActivity.class, intent).setup().get();
        remark.findViewById(R.id.remark_next).performClick();
        ((EditText) remark.findViewById(R.id.add_comment_edit)).setText("the old bridge");
        remark.findViewById(R.id.add_comment_send).performClick();

        Intent detail = startedTo(remark, FeedDetailActivity.class);
        assertEquals("REMARK_PHOTO", detail.getAction());
        Robolectric.buildActivity(FeedDetailActivity.class, detail).setup();
        await("the photo comment", () -> store.first("comment", "photo_id", "13") != null);
        JsonObject comment = store.first("comment", "photo_id", "13");
        assertEquals("the old bridge", comment.get("content").getAsString());
        assertEquals(store.first("photo_remark", "post_id", "13").get("url").getAsString(),
                comment.get("thumb_urls").getAsString());
    }
}
