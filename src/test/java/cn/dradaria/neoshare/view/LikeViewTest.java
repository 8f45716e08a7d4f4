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
    public void aTapGoesToTheListenerWhichSetsTheNewState() {
        final LikeView likeView = new LikeView(RuntimeEnvironment.getApplication());
        likeView.setLikeCount(4);
        likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
            @Override
            public void onLike(View view) {
                likeView.setLikeStatus(true);
                likeView.setLikeCount(likeView.getLikeCount() + 1);
            }
        });

        likeView.performClick();

        assertTrue(likeView.isSelected());
        assertEquals("\u2665 5", likeView.getText().toString());
    }
}
