/*
 * Shows user search results in pages of 18 and reports each result to event tracking. Unlike the
 * label and topic fragments, it starts a search with an empty keyword as soon as its view is
 * built. When a screen opened with request code 1 returns OK, the adapter gets the returned user's
 * follow relation. The host activity is marked RESULT_OK if the adapter reports a change.
 */
package cn.dradaria.neoshare.search.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.search.adapter.SearchUserAdapter;
import cn.dradaria.neoshare.search.presenter.UserSearchLoader;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class SearchUserFragment extends SearchBaseFragment<User> {

  public static SearchUserFragment newInstance() {
    return new SearchUserFragment();
  }

  @Override protected View createContentView(LayoutInflater inflater, ViewGroup container) {
    super.createContentView(inflater, container);
    PAGE_SIZE = 18;
    adapter = new SearchUserAdapter(getActivity());
    recyclerView.setAdapter(adapter);
    setPresenter(new UserSearchLoader(this));
    // Called after setPresenter, so the loader is in place when the initial empty-keyword search
    // is issued.
    doSearch("");
    return rootView;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    NeoLog.debug("SearchUserFragment", "onActivityResult");
    super.onActivityResult(requestCode, resultCode, data);
    if (null != data && Activity.RESULT_OK == resultCode) {
      NeoLog.debug("SearchUserFragment", "resultCode is OK");
      switch (requestCode) {
        case 1:
          String userId = data.getStringExtra("userId");
          // The relation defaults to "0" when the followed extra is false or missing. Only a
          // followed result reads the relation extra, which may be absent and then fails the
          // emptiness check below.
          String userRelation = "0";
          boolean followed = data.getBooleanExtra("followed", false);
          if (followed) {
            userRelation = data.getStringExtra("relation");
          }
          NeoLog.debug("SearchUserFragment", "userRelation: " + userRelation);
          // A missing user id, an empty relation or a null adapter leaves both the list and the
          // host result untouched.
          if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userRelation) && null != adapter) {
            NeoLog.debug("SearchUserFragment", "userId is: " + userId);
            boolean isUpdate = ((SearchUserAdapter) adapter).updateFollowState(userId, userRelation);
            if (isUpdate) {
              getActivity().setResult(Activity.RESULT_OK);
            }
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void reportResults(List<User> results, int offset, String searchId, String allIds) {
    if (results != null) {
      for (int i = 0; i < results.size(); ++i) {
        User user = results.get(i);
        // The position is offset + i + 1, so the third user of a page that starts at offset 36 is
        // reported as 39.
        EventTracker.SearchEvents.trackResourceShow(getActivity(), keyword, user.getUserId(),
            user.getDisplayName(), offset + i + 1, "nubiaNeoShare.discover.search.user", searchId, allIds);
      }
    }
  }

  @Override protected void refreshAdapter() {
    ((SearchUserAdapter) adapter).startSearchTimer();
  }
}
