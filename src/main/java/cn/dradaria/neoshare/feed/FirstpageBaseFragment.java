package cn.dradaria.neoshare.feed;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

/**
 * A page of the home tab's {@link FirstPageFragment}. The page tells the host its index
 * ({@link #setRefreshIndex}), refreshes when the host asks ({@link #refresh}), and asks the host
 * to hide its tab header when the user scrolls down the list and to show it again on the way up.
 */
public abstract class FirstpageBaseFragment extends Fragment {

    private int refreshIndex = -1;
    private int lastFirstVisibleItem = 0;

    /** For a page's list: hides the host's header when the list scrolls down, shows it when it scrolls back up. */
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            FirstPageFragment.HeadVisibilityListener listener = getHeadListener();
            if (listener != null) {
                if (firstVisibleItem > lastFirstVisibleItem) {
                    listener.onHideHead();
                } else if (firstVisibleItem < lastFirstVisibleItem) {
                    listener.onShowHead();
                }
            }
            lastFirstVisibleItem = firstVisibleItem;
        }
    };

    /** The index of this page in the host's pager. */
    public void setRefreshIndex(int index) {
        refreshIndex = index;
    }

    /**
     * The host's header listener while this page is the one it shows, else null (the pager keeps
     * its neighbours alive, and their scrolling must not move the header).
     */
    public FirstPageFragment.HeadVisibilityListener getHeadListener() {
        if (getParentFragment() instanceof FirstPageFragment) {
            FirstPageFragment host = (FirstPageFragment) getParentFragment();
            if (host.getCurrentPage() == refreshIndex) {
                return host.headListener;
            }
        }
        return null;
    }

    /** Shows the host's header, as a refresh brings the page back to its top. */
    protected void notifyShowHead() {
        FirstPageFragment.HeadVisibilityListener listener = getHeadListener();
        if (listener != null) {
            listener.onShowHead();
        }
    }

    /** Scrolls back to the top and reloads the page. */
    public abstract void refresh();
}
