/*
 * Shows the feedback categories on the first feedback page and hands the chosen one to the hosting
 * FeedbackActivity. When the view is created, it rebinds a list that was already loaded; otherwise
 * it seeds the adapter with one locally built entry, shows the loading state and requests the
 * categories from the server. A successful response replaces the list with the server entries
 * followed by that local entry again. A failure or an unsuccessful response shows the failed
 * state, and clicking that state repeats the same request. The feedbackList field is shared by the
 * view setup and the response handler, and it outlives view recreation.
 */
package cn.dradaria.neoshare.profile.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.network.feedback.FeedbackListRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.adapter.FeedbackTypesAdapter;
import cn.dradaria.neoshare.profile.model.Feedback;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>文件描述：<p>
 * 反馈第一页，展示反馈类型
 */
public class FeedbackTypeFragment extends NeoBaseFragment implements FeedbackTypesAdapter.TypeSelectListener {


  private RecyclerView recyclerView;
  private FeedbackTypesAdapter typeAdapter;
  private LoadingView loadingView;
  /**
   * Created lazily in createContentView and afterwards cleared and refilled in place, so the
   * adapter is always given this same list object.
   */
  private List<Feedback> feedbackList;


  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.fragment_feedback_select, container, false);
    loadingView = (LoadingView) view.findViewById(R.id.view_loading);

    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

    recyclerView.setLayoutManager(
        new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

    typeAdapter = new FeedbackTypesAdapter(getContext());
    typeAdapter.setListener(this);
    recyclerView.setAdapter(typeAdapter);

    // A non-empty list means categories were loaded for an earlier view of this fragment, so it is
    // rebound without a new request.
    if (feedbackList != null && feedbackList.size() > 0) {
      typeAdapter.setData(feedbackList);
    } else {
      // Until the request returns, the adapter shows only the local entry, so that entry stays
      // selectable while loading and after a failure.
      feedbackList = new ArrayList<>();
      feedbackList.add(createDefaultFeedback());
      typeAdapter.setData(feedbackList);
      loadingView.showLoading();
      loadFeedbackTypes();
    }

    loadingView.setFailedClick(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, FeedbackTypeFragment.class);
        loadingView.showLoading();
        loadFeedbackTypes();
      }
    });
    return view;
  }

  /**
   * The local entry is always placed last in the list. FeedbackUploadFragment.submitFeedback sends
   * its content "9" as the type, and the upload page shows its contact-info text as the title.
   */
  private Feedback createDefaultFeedback() {
    Feedback  feedback = new Feedback();

    feedback.setContent("9");
    feedback.setContactInfo(getString(R.string.delete_account));
    return feedback;
  }
  /**
   * With three server entries, the adapter receives four items, and the local entry is the last of
   * them.
   */
  private void applyFeedbackList(List<Feedback> newList) {
    feedbackList.clear();
    feedbackList.addAll(newList);
    feedbackList.add(createDefaultFeedback());
    typeAdapter.setData(feedbackList);
  }
  private void loadFeedbackTypes() {
    new FeedbackListRequest(new ResultCallback() {
      @Override
      public void onSuccess(Object obj) {
        handleResponse((ApiResponse<List<Feedback>>) obj);
      }

      @Override
      public void onFail(NetworkException exception) {
        exception.printStackTrace();

        loadingView.showFailed();

        ToastUtil.showToast(R.string.network_error);
      }

      public void handleResponse(ApiResponse<List<Feedback>> response) {
        // An unsuccessful response shows a toast and switches the loading view to its failed
        // state.
        if (!response.isSuccess()) {
          loadingView.showFailed();
          ToastUtil.showToast(R.string.network_error);
        } else {
          // This local variable shadows the field; applyFeedbackList still writes into the field.
          List<Feedback> feedbackList = response.getData();
          applyFeedbackList(feedbackList);
          loadingView.hideLoading();
        }
      }
    }).execute();
  }

  @Override
  public void onTypeSelected(Feedback feedback) {
    // Casts the host to FeedbackActivity; the checks skip the switch when that activity is
    // finishing or destroyed.
    FeedbackActivity activity = (FeedbackActivity) getActivity();

    if (!activity.isFinishing() && !activity.isDestroyedState()) {
      activity.showFeedbackFragment(feedback);
    }
  }
}
