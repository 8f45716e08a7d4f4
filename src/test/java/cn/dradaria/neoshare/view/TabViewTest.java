package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabViewTest {

    @Test
    public void aTapSelectsATabAndASecondTapIsAReselect() {
        final List<String> events = new ArrayList<>();
        TabView tabView = new TabView(RuntimeEnvironment.getApplication());
        tabView.setup(new TabView.Builder(RuntimeEnvironment.getApplication()).setCount(3)
                .setTitles(new String[]{"Hot", "New", "Near"}).setCurrentIndex(1));
        tabView.setOnTabSelectListener(new TabView.OnTabSelectListener() {
            @Override
            public void onTabSelected(int index) {
                events.add("selected " + index);
            }
        });
        tabView.setOnTabReselectListener(new TabView.TabReselectListener() {
            @Override
            public void onTabReselect(int index) {
                events.add("reselect " + index);
            }
        });

        assertEquals(1, tabView.getCurrentTab());
        assertEquals("Near", ((TextView) tabView.getChildAt(2)).getText().toString());
        tabView.getChildAt(2).performClick();
        tabView.getChildAt(2).performClick();

        assertEquals(2, tabView.getCurrentTab());
        assertTrue(tabView.getChildAt(2).isSelected());
        assertEquals("[selected 2, reselect 2, selected 2]", events.toString());
    }
}
