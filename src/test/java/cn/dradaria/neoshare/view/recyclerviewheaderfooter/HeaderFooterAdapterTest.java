package cn.dradaria.neoshare.view.recyclerviewheaderfooter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

@RunWith(RobolectricTestRunner.class)
public class HeaderFooterAdapterTest {

    @Test
    public void theListSetsTheFooterOfAnAdapterThatOnlyHandsItOut() {
        final LoadingFooter footer = new LoadingFooter(RuntimeEnvironment.getApplication());
        HeaderFooterAdapter adapter = new HeaderFooterAdapter() {
            @Override
            public LoadingFooter getFooter() {
                return footer;
            }
        };

        adapter.setFooterLoading();
        assertEquals(LoadingFooter.State.Loading, adapter.getLoadingFooter().getState());

        adapter.setFooterTheEnd();
        assertEquals(LoadingFooter.State.TheEnd, footer.getState());
        assertEquals(View.VISIBLE, footer.getVisibility());

        adapter.resetFooter();
        assertEquals(LoadingFooter.FooterState.HIDE, footer.getState());
        assertEquals(View.GONE, footer.getVisibility());
    }
}
