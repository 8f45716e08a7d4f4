package cn.dradaria.neoshare.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.circle.view.BaseCreateCircleAndTopicActivity;
import cn.dradaria.neoshare.circle.view.CircleSubmitApplySuccActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.circle.view.CreateCircleActivity;
import cn.dradaria.neoshare.circle.view.CreateTopicActivity;
import cn.dradaria.neoshare.circle.view.SelectCircleTypeActivity;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Creating a topic in a circle and applying for a new circle, each with a cover that the user
 * picks and crops: the cover is uploaded, then the topic or the application is made at the app's
 * server with it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateCircleAndTopicTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Store store;

    @Before
    public void signedInMemberOfACircle() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", TestSupport.row("token_id", "t-10", "user_id", "10"));
        store.add("circle", TestSupport.row("id", "1", "name", "Night skies"));
        store.add("circle_member", TestSupport.row("circle_id", "1", "user_id", "10", "role", "3"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void clearTheServer() {
        store.clear();
    }

    private File jpeg(String name) throws Exception {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(54, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The user picks a photo from the gallery and the crop screen writes the cover the screen asked for. */
    private void pickCover(BaseCreateCircleAndTopicActivity screen) throws Exception {
        pickCover(screen, BaseCreateCircleAndTopicActivity.class.getDeclaredField("backgroundPath"),
                data -> screen.onActivityResult(65, Activity.RESULT_OK, data), () -> screen.onActivityResult(66, Activity.RESULT_OK, null));
    }

    private void pickCover(Activity screen, Field cropped, java.util.function.Consumer<Intent> picked, Runnable cropDone) throws Exception {
        picked.accept(new Intent().putExtra("selected_backgroud_path", jpeg("picked.jpg").getAbsolutePath()));
        assertEquals("com.android.camera.action.CROP", shadowOf(screen).getNextStartedActivity().getAction());
        cropped.setAccessible(true);
        File cover = new File((String) cropped.get(screen));
        cover.getParentFile().mkdirs();
        assertTrue(jpeg("cropped.jpg").renameTo(cover));
        cropDone.run();
    }

    private static void fill(Activity screen, String name, String description) {
        ((EditText) screen.findViewById(R.id.name_hint)).setText(name);
        ((EditText) screen.findViewById(R.id.desc_hint)).setText(description);
    }

    @Test
    public void aTopicIsCreatedWithItsCoverAndOpened() throws Exception {
        CreateTopicActivity screen = Robolectric.buildActivity(CreateTopicActivity.class,
                new Intent().putExtra("circle_id", "1")).setup().get();
        fill(screen, "Lamps at dusk", "Street lamps as the light goes");
        pickCover(screen);
        screen.findViewById(R.id.next).performClick();

        TestSupport.await("the topic", () -> !store.where("topic", "circle_id", "1").isEmpty());
        JsonObject topic = store.where("topic", "circle_id", "1").get(0);
        assertEquals("Lamps at dusk", topic.get("name").getAsString());
        assertEquals("Street lamps as the light goes", topic.get("intro").getAsString());
        assertTrue(topic.get("cover").getAsString().contains("uploaded?name="));
        TestSupport.await("the topic page", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(CircleTopicDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(topic.get("id").getAsString(), opened.getStringExtra("subject"));
    }

    @Test
    public void theCoverStepUploadsTheCoverThenMakesTheTopicAndOpensIt() throws Exception {
        TopicUploadCoverActivity screen = Robolectric.buildActivity(TopicUploadCoverActivity.class, new Intent().putExtra("circle_id", "1")
                .putExtra("topic_name", "Lamps at dusk").putExtra("topic_desc", "Street lamps as the light goes")).setup().get();
        pickCover(screen, BaseUploadCoverActivity.class.getDeclaredField("coverPath"),
                data -> screen.onActivityResult(32, Activity.RESULT_OK, data), () -> screen.onActivityResult(33, Activity.RESULT_OK, null));
        screen.findViewById(R.id.create).performClick();

        TestSupport.await("the topic", () -> !store.where("topic", "circle_id", "1").isEmpty());
        JsonObject topic = store.where("topic", "circle_id", "1").get(0);
        assertEquals("Lamps at dusk", topic.get("name").getAsString());
        assertEquals("Street lamps as the light goes", topic.get("intro").getAsString());
        assertTrue(topic.get("cover").getAsString().contains("uploaded?name="));
        TestSupport.await("the topic page", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(CircleTopicDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(topic.get("id").getAsString(), opened.getStringExtra("subject"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTopicNameTheCircleHoldsIsRefusedBeforeAnyUpload() throws Exception {
        store.add("topic", TestSupport.row("id", "7", "circle_id", "1", "name", "Lamps at dusk"));
        CreateTopicActivity screen = Robolectric.buildActivity(CreateTopicActivity.class,
                new Intent().putExtra("circle_id", "1")).setup().get();
        fill(screen, "Lamps at dusk", "again");
        pickCover(screen);
        screen.findViewById(R.id.next).performClick();

        TestSupport.await("the refusal", () -> screen.findViewById(R.id.next).isEnabled());
        assertEquals(1, store.where("topic", "circle_id", "1").size());
        assertTrue(store.rows("upload").isEmpty());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void aCircleIsMadeInTheSecondLevelCategoryPickedFromTheServedCategories() throws Exception {
        store.add("circle_category", TestSupport.row("id", "5", "name", "Places"));
        store.add("circle_category", TestSupport.row("id", "51", "name", "Streets", "parent_id", "5"));
        SelectCircleTypeActivity screen = Robolectric.buildActivity(SelectCircleTypeActivity.class).setup().get();
        LinearLayout sections = (LinearLayout) screen.findViewById(R.id.pull_to_refresh_scrollview).findViewById(R.id.content);
        TestSupport.await("the categories", () -> sections.getChildCount() == 2);
        assertEquals("Places", ((TextView) sections.getChildAt(0).findViewById(R.id.name)).getText().toString());
        GridView streets = (GridView) sections.getChildAt(0).findViewById(R.id.gv);
        TextView cell = (TextView) streets.getAdapter().getView(0, null, streets).findViewById(R.id.grid_textview);
        assertEquals("Streets", cell.getText().toString());
        cell.performClick();
        sections.getChildAt(1).performClick();
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateCircleActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("51", create.getStringExtra("circle_category_id"));
    }

    @Test
    public void anApplicationForACircleIsMadeWithItsCover() throws Exception {
        CreateCircleActivity screen = Robolectric.buildActivity(CreateCircleActivity.class,
                new Intent().putExtra("circle_category_id", "5")).setup().get();
        fill(screen, "Old doors", "Doors, gates and their handles");
        pickCover(screen);
        screen.findViewById(R.id.next).performClick();

        TestSupport.await("the application", () -> !store.rows("circle_apply").isEmpty());
        JsonObject apply = store.rows("circle_apply").get(0);
        assertEquals("Old doors", apply.get("name").getAsString());
        assertEquals("5", apply.get("type_id").getAsString());
        assertEquals("10", apply.get("user_id").getAsString());
        assertTrue(apply.get("cover").getAsString().contains("uploaded?name="));
        TestSupport.await("the applied page", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(CircleSubmitApplySuccActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCircleNameCheckThatFailsLetsTheUserTryAgain() throws Exception {
        CreateCircleActivity screen = Robolectric.buildActivity(CreateCircleActivity.class,
                new Intent().putExtra("circle_category_id", "5")).setup().get();
        fill(screen, "Old doors", "Doors, gates and their handles");
        pickCover(screen);
        store.remove("session", "token_id", "t-10");
        screen.findViewById(R.id.next).performClick();

        TestSupport.await("the failed check", () -> screen.findViewById(R.id.next).isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress).getVisibility());
        assertTrue(store.rows("circle_apply").isEmpty());
        assertTrue(store.rows("upload").isEmpty());
    }
}
