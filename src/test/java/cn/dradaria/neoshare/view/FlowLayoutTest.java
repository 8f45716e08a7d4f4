package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    /** Seven chips of 40 x 10 px in a 100 px wide layout: two a line. */
    private FlowLayout layOut(int maxLines, int minShowCount) {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        layout.setMaxLines(maxLines);
        layout.setMinShowCount(minShowCount);
        for (int i = 0; i < 7; i++) {
            layout.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.LayoutParams(40, 10));
        }
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());
        return layout;
    }

    @Test
    public void chipsWrapAndStopAfterTheLastLine() {
        FlowLayout layout = layOut(2, 1);

        assertEquals(20, layout.getMeasuredHeight());
        assertEquals(40, layout.getChildAt(1).getLeft());
        assertEquals(10, layout.getChildAt(2).getTop());
        assertEquals(0, layout.getChildAt(4).getWidth());
    }

    @Test
    public void theChipsThatMustShowGetFurtherLines() {
        FlowLayout layout = layOut(2, 5);

        assertEquals(30, layout.getMeasuredHeight());
        assertEquals(20, layout.getChildAt(4).getTop());
        assertEquals(40, layout.getChildAt(4).getWidth());
        assertEquals(0, layout.getChildAt(5).getWidth());
    }
}
