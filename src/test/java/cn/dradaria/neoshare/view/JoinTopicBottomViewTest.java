package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoinTopicBottomViewTest {

    private int joins;

    @Test
    public void aTapReachesTheScreenUnderEitherName() {
        JoinTopicBottomView bar = new JoinTopicBottomView(RuntimeEnvironment.getApplication());
        bar.setJoinListener(new JoinTopicBottomView.JoinListener() {
            @Override
            public void onJoin() {
                joins++;
            }
        });
        bar.performClick();
        bar.setOnJoinListener(new JoinTopicBottomView.OnJoinListener() {
            @Override
            public void onJoinClick() {
                joins += 10;
            }
        });
        bar.performClick();

        assertEquals(11, joins);
    }
}
