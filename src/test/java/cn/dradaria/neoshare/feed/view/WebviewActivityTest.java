package cn.dradaria.neoshare.feed.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.dradaria.neoshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's web page screen, as a pushed link or the review page opens it: it shows the page of its url. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    @Test
    public void theScreenShowsThePageOfItsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("url", "http://127.0.0.1/help.html");
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();

        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webview_ll)).getChildAt(0);
        assertEquals("http://127.0.0.1/help.html", shadowOf(web).getLastLoadedUrl());
    }
}
