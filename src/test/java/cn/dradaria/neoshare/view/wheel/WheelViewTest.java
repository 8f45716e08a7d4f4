package cn.dradaria.neoshare.view.wheel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    private final List<String> changes = new ArrayList<>();

    private WheelView wheel(boolean cyclic) {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setAdapter(new ArrayWheelAdapter<>(new String[]{"Jan", "Feb", "Mar"}));
        wheel.setCyclic(cyclic);
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                changes.add(oldValue + ">" + newValue);
            }
        });
        return wheel;
    }

    @Test
    public void aPlainWheelStopsAtItsEnds() {
        WheelView wheel = wheel(false);

        wheel.setCurrentItem(5);
        wheel.setCurrentItem(-1);

        assertEquals(0, wheel.getCurrentItem());
        assertEquals("[0>2, 2>0]", changes.toString());
    }

    @Test
    public void aCyclicWheelGoesRound() {
        WheelView wheel = wheel(true);

        wheel.setCurrentItem(-1);

        assertEquals(2, wheel.getCurrentItem());
        assertEquals("Mar", wheel.getAdapter().getItem(wheel.getCurrentItem()));
    }
}
