/*
 * Circle page of the search screen, using SearchCircleAdapter and CircleSearchLoader on top of the
 * base list. It requests 18 rows per page and starts in recommend mode as soon as its view is
 * built. Each delivered circle is reported with its 1-based position.
 */
package cn.dradaria.neoshare.search.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.search.presenter.CircleSearchLoader;
import cn.dradaria.neoshare.search.adapter.SearchCircleAdapter;
import cn.dradaria.neoshare.umeng.EventTracker;

import java.util.List;

public class SearchCircleFragment extends SearchBaseFragment<CircleItem>{

    public static SearchCircleFragment newInstance() {
        Bundle bundle = new Bundle();
        SearchCircleFragment fragment = new SearchCircleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        super.createContentView(inflater,container);
        // Sets the shared static page size, which searchPage, the end-of-list check and
        // nextPageNumber all read.
        SearchBaseFragment.PAGE_SIZE = 18;
        adapter = new SearchCircleAdapter(getContext());
        recyclerView.setAdapter(adapter);
        setPresenter(new CircleSearchLoader(this));
        // Loads the recommend list at once; doSearch with "" calls loadHot, which needs the
        // presenter set just above.
        doSearch("");
        return rootView;
    }

    @Override
    protected void reportResults(List<CircleItem> searchResult, int startIndex, String type, String strategy) {
        if (searchResult != null) {
            CircleItem circleItem;
            for (int i = 0; i < searchResult.size(); i++) {
                circleItem = searchResult.get(i);
                // Positions are 1-based and offset by the rows already shown, e.g. startIndex 18
                // with i 0 gives 19.
                EventTracker.SearchEvents.trackResourceShow(getActivity(), keyword, circleItem.getCircleId(), circleItem.getCircleName(), startIndex + i + 1, "nubiaNeoShare.discover.search.circle", type, strategy);
            }
        }
    }

    @Override
    protected void refreshAdapter() {
        ((SearchCircleAdapter) adapter).markSearchStart();
    }

}
