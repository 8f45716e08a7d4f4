package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomSearchViewTest {

    private final List<String> events = new ArrayList<>();

    private class Screen implements CustomSearchView.OnSearchTextChangedListener, CustomSearchView.OnSearchSubmitListener {
        @Override
        public void onSearchTextChanged(String text) {
            events.add("changed " + text);
        }

        @Override
        public void onSearchSubmit(String text) {
            events.add("submit " + text);
        }
    }

    @Test
    public void typingAndTheSearchKeyReachAScreenOnceEach() {
        CustomSearchView searchView = new CustomSearchView(RuntimeEnvironment.getApplication());
        Screen screen = new Screen();
        searchView.setOnSearchListener(screen);
        searchView.setOnSubmitListener(screen);

        searchView.setKeyword("cat");
        searchView.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertEquals("[changed cat, submit cat]", events.toString());
        assertEquals("cat", searchView.getSearchContent());
    }

    @Test
    public void aLengthLimitCutsTheText() {
        CustomSearchView searchView = new CustomSearchView(RuntimeEnvironment.getApplication());
        searchView.setMaxLength(3);

        searchView.setKeyword("landscape");

        assertEquals("lan", searchView.getKeyword());
    }
}
