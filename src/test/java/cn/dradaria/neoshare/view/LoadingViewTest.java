package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.dradaria.neoshare.R;
import android.widget.TextView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest {

    private LoadingView loadingView;
    private int retries;

    @Before
    public void setUp() {
        loadingView = new LoadingView(RuntimeEnvironment.getApplication());
        loadingView.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retries++;
            }
        });
    }

    @Test
    public void loadsThenShowsTheContent() {
        loadingView.showLoading();
        assertEquals(View.VISIBLE, loadingView.getVisibility());
        assertTrue(loadingView.isLoading());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loading), tipText());

        loadingView.hideLoading();
        assertEquals(View.GONE, loadingView.getVisibility());
        assertFalse(loadingView.isShowing());
    }

    @Test
    public void aTapOnAFailureRetriesAndLoadsAgain() {
        loadingView.showFailed();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error),
                tipText());

        loadingView.performClick();

        assertEquals(1, retries);
        assertTrue(loadingView.isLoading());
        // While it loads, a further tap does not ask again.
        loadingView.performClick();
        assertEquals(1, retries);
    }

    @Test
    public void anEmptyListTakesNoTap() {
        loadingView.showEmpty(R.string.network_error);
        assertEquals(LoadingView.STATE_EMPTY, loadingView.getState());
        assertEquals(View.VISIBLE, loadingView.getVisibility());

        loadingView.performClick();

        assertEquals(0, retries);
        assertEquals(LoadingView.STATE_EMPTY, loadingView.getState());
    }

    private String tipText() {
        return ((TextView) ReflectionHelpers.getField(loadingView, "tipText")).getText().toString();
    }
}
