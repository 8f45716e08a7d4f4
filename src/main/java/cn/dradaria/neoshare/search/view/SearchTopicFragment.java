/*
 * Shows topic search results with a SearchTopicAdapter and a TopicSearchLoader in pages of 18, and
 * reports every displayed topic to event tracking under the topic search tag.
 */
package cn.dradaria.neoshare.search.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.search.adapter.SearchTopicAdapter;
import cn.dradaria.neoshare.search.presenter.TopicSearchLoader;
import cn.dradaria.neoshare.umeng.EventTracker;

import java.util.List;

public class SearchTopicFragment extends SearchBaseFragment<CircleTopic> {
  public static SearchTopicFragment newInstance() {
    return new SearchTopicFragment();
  }

  @Override protected View createContentView(LayoutInflater inflater, ViewGroup container) {
    super.createContentView(inflater, container);
    PAGE_SIZE = 18;
    adapter = new SearchTopicAdapter(getActivity());
    recyclerView.setAdapter(adapter);
    setPresenter(new TopicSearchLoader(this));
    return rootView;
  }

  @Override protected void reportResults(List<CircleTopic> results, int offset, String searchId,
      String allIds) {
    if (results != null) {
      for (int i = 0; i < results.size(); ++i) {
        CircleTopic topic = results.get(i);
        // Each topic is reported with its 1-based position across all pages, offset + i + 1. A
        // null list reports nothing.
        EventTracker.SearchEvents.trackResourceShow(getActivity(), keyword, topic.getTopicId(),
            topic.getName(), offset + i + 1, "nubiaNeoShare.discover.search.topic", searchId, allIds);
      }
    }
  }

  /**
   * Relies on createContentView having installed a SearchTopicAdapter, since any other adapter
   * type would fail this cast.
   */
  @Override protected void refreshAdapter() {
    ((SearchTopicAdapter) adapter).markSearchStart();
  }
}
