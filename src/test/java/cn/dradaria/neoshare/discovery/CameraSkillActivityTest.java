package cn.dradaria.neoshare.discovery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.discovery.cameraskill.CameraSkillDetailActivity;
import cn.dradaria.neoshare.discovery.cameraskill.CameraSkillTypeFragment;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Camera skills: one tab a category that the server names, the first category's skills below, and
 * a skill without a post of its own opening its web page, whose address gets a scheme when it has
 * none and whose share sheet copies its link.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSkillActivityTest {

    @Before
    public void serverHasTwoCategories() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("skill_type", row("id", 1, "name", "Light"));
        store.add("skill_type", row("id", 2, "name", "Framing"));
        store.add("skill_feed", row("type_id", 1, "desc", "Golden hour", "feedurl", "http://skills.test/golden"));
        store.add("skill_feed", row("type_id", 1, "desc", "Backlight", "feedurl", "http://skills.test/back"));
        store.add("skill_feed", row("type_id", 2, "desc", "Thirds", "feedurl", "http://skills.test/thirds"));
    }

    @After
    public void forgetTheTracker() throws Exception {
        TrackerState.forget();
    }

    @Test
    public void theCategoriesBecomeTabsAndASkillOpensItsPage() throws Exception {
        CameraSkillActivity skills = Robolectric.buildActivity(CameraSkillActivity.class).setup().get();
        ViewGroup tabs = (ViewGroup) skills.findViewById(R.id.camera_skill_tabview);
        for (int i = 0; i < 1000 && tabs.getChildCount() < 2; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(2, tabs.getChildCount());
        assertEquals("Framing", ((TextView) tabs.getChildAt(1)).getText().toString());

        CameraSkillTypeFragment light = null;
        for (Fragment fragment : skills.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CameraSkillTypeFragment && fragment.getArguments().getInt("id") == 1) {
                light = (CameraSkillTypeFragment) fragment;
            }
        }
        RecyclerView list = (RecyclerView) light.getView().findViewById(R.id.camera_skill_category_recyclerview);
        RecyclerView.Adapter feeds = TestSupport.innerAdapter(list.getAdapter());
        for (int i = 0; i < 1000 && feeds.getItemCount() < 2; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(2, feeds.getItemCount());

        RecyclerView.ViewHolder first = feeds.createViewHolder(new FrameLayout(skills), feeds.getItemViewType(0));
        feeds.bindViewHolder(first, 0);
        first.itemView.performClick();
        Intent opened = shadowOf(skills).getNextStartedActivity();
        assertEquals(CameraSkillDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://skills.test/golden", opened.getStringExtra("feedurl"));
    }

    @Test
    public void aSkillPageLoadsItsAddressWithASchemeWhenItHasNone() {
        Intent open = new Intent().putExtra("feedurl", "skills.test/golden").putExtra("desc", "Golden hour");
        CameraSkillDetailActivity page = Robolectric.buildActivity(CameraSkillDetailActivity.class, open).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webview_ll)).getChildAt(0);
        assertEquals("http://skills.test/golden", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aSkillPageShowsThePagesTitle() {
        Intent open = new Intent().putExtra("feedurl", "http://skills.test/golden").putExtra("desc", "Golden hour");
        CameraSkillDetailActivity page = Robolectric.buildActivity(CameraSkillDetailActivity.class, open).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webview_ll)).getChildAt(0);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Golden hour light");
        assertEquals("Golden hour light", ((TextView) page.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aSkillPagesShareSheetCopiesItsLink() {
        // the server knows the session (a request with an unknown token logs the user out)
        ApiServer.store().add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        Intent open = new Intent().putExtra("feedurl", "http://skills.test/golden").putExtra("desc", "Golden hour");
        CameraSkillDetailActivity page = Robolectric.buildActivity(CameraSkillDetailActivity.class, open).setup().get();
        page.findViewById(R.id.more1_layout).performClick();
        View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextView copyLink = (TextView) sheet.findViewById(R.id.more_copy_link);
        assertEquals("Copy link", copyLink.getText().toString());
        copyLink.performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://skills.test/golden", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static JsonObject row(Object... pairs) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number) {
                row.addProperty((String) pairs[i], (Number) pairs[i + 1]);
            } else {
                row.addProperty((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return row;
    }
}
