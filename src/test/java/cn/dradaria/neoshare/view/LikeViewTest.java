package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LikeViewTest {

    @Test
    public void aTapShowsTheNewStateAndCountAndGoesToTheListener() {
        final LikeView likeView = new LikeView(RuntimeEnvironment.getApplication());
        likeView.setLikeCount(4);
        final boolean[] heard = new boolean[1];
        likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
            @Override
            public void onLike(View view) {
                heard[0] = true;
            }
        });

        likeView.performClick();

        assertTrue(heard[0]);
        assertTrue(likeView.isSelected());
        assertEquals("\u2665 5", likeView.getText().toString());
    }
}
