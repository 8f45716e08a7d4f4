package cn.dradaria.neoshare.feed.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A post's card, as the more sheet opens it: the author, the post's text and a QR code of its web link. */
@RunWith(RobolectricTestRunner.class)
public class FeedCardShareActivityTest {

    @Test
    public void theCardShowsTheAuthorTheTextAndTheLinksCode() {
        Feed feed = new Feed("15");
        User author = new User();
        author.setUserId("20");
        author.setNickname("harbour walker");
        feed.setUser(author);
        feed.setTags("evening harbour");
        feed.setLocation2("http://127.0.0.1/post/15");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedCardShareActivity.class).putExtra("feed", feed);
        FeedCardShareActivity card = Robolectric.buildActivity(FeedCardShareActivity.class, intent).setup().get();

        assertEquals("harbour walker", ((TextView) card.findViewById(R.id.nickname)).getText().toString());
        assertEquals("evening harbour", ((TextView) card.findViewById(R.id.feed_title)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) card.findViewById(R.id.qr_code)).getDrawable()).getBitmap());
    }

    @Test
    public void savingTheCardOfAPostWhoseCoverIsAPhotoOnTheDeviceKeepsThatPhoto() throws Exception {
        File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "evening-harbour.jpg"));
        byte[] taken = Files.readAllBytes(photo.toPath());
        Feed feed = new Feed("16");
        User author = new User();
        author.setUserId("20");
        feed.setUser(author);
        Photo cover = new Photo();
        cover.setLocalPath(photo.getPath());
        feed.setCover(cover);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedCardShareActivity.class).putExtra("feed", feed);
        FeedCardShareActivity card = Robolectric.buildActivity(FeedCardShareActivity.class, intent).setup().get();

        int shown = ShadowToast.shownToastCount();
        card.findViewById(R.id.save).performClick();
        await("the save's toast", () -> ShadowToast.shownToastCount() > shown);
        assertArrayEquals(taken, Files.readAllBytes(photo.toPath()));
    }
}
