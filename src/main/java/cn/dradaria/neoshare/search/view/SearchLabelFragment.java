/*
 * Shows label search results in a recycler list and reports each shown result to event tracking.
 * createContentView builds the adapter and attaches a LabelSearchLoader as presenter, and the base
 * class then drives searches and calls refreshAdapter and reportResults. When a screen opened with
 * request code 16 returns, the adapter updates the subscribe state of the matching label. The host
 * activity is marked RESULT_OK if anything changed.
 */
package cn.dradaria.neoshare.search.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.search.adapter.SearchLabelAdapter;
import cn.dradaria.neoshare.search.presenter.LabelSearchLoader;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class SearchLabelFragment extends SearchBaseFragment<NeoLabel> {
  public static SearchLabelFragment newInstance() {
    return new SearchLabelFragment();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    NeoLog.debug("SearchLabelFragment", "onCreateView");
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override protected View createContentView(LayoutInflater inflater, ViewGroup container) {
    // The base setup runs first because recyclerView and rootView are used below but are not
    // assigned in this method.
    super.createContentView(inflater, container);
    PAGE_SIZE = 18;
    adapter = new SearchLabelAdapter(getActivity());
    recyclerView.setAdapter(adapter);
    setPresenter(new LabelSearchLoader(this));
    return rootView;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (Activity.RESULT_OK == resultCode && 16 == requestCode) {
      // A missing label_id extra gives -1. The subscribed flag is true only when the action extra
      // equals 65, so a missing action (-1) counts as unsubscribed.
      int labelId = data.getIntExtra("label_id", -1);
      boolean labelSubscribeState =
          (data.getIntExtra("action", -1) == 65);
      boolean isUpdate =
          ((SearchLabelAdapter) adapter).updateSubscribeState(labelId, labelSubscribeState);
      // RESULT_OK is set on the host only when updateSubscribeState returns true, so the caller
      // can tell that the list changed.
      if (isUpdate) {
        getActivity().setResult(Activity.RESULT_OK);
      }
    }
  }

  @Override protected void refreshAdapter() {
    ((SearchLabelAdapter) adapter).markSearchStart();
  }

  @Override
  protected void reportResults(List<NeoLabel> results, int offset, String searchId, String allIds) {
    if (results != null) {
      for (int i = 0; i < results.size(); ++i) {
        NeoLabel label = results.get(i);
        // Positions are 1-based across pages: with offset 18, the first result of this batch is
        // reported as position 19.
        EventTracker.SearchEvents.trackResourceShow(getActivity(), keyword,
            String.valueOf(label.getId()), label.getName(), offset + i + 1,
            "nubiaNeoShare.discover.search.label", searchId, allIds);
      }
    }
  }

  @Override public void onDestroyView() {
    NeoLog.debug("SearchLabelFragment", "onDestroyView");
    super.onDestroyView();
  }
}
