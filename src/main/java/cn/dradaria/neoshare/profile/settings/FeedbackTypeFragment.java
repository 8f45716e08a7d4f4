/*
 * Shows the list of feedback types and hands the chosen one to the hosting FeedbackActivity.
 * onCreateContentView connects the RecyclerView to a FeedbackTypesAdapter with this fragment as
 * its listener. It then either reuses the feedbackTypes kept from an earlier load or starts
 * loadFeedbackTypes while the loading view spins. The request callback fills feedbackTypes and the
 * adapter on success; on failure it switches the loading view to its error state, whose retry
 * click runs the same load again. A tap on a row comes back through onTypeSelected, which forwards
 * the Feedback to the activity.
 */
package cn.dradaria.neoshare.profile.settings;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.network.base.ApiResponse;
import cn.dradaria.neoshare.network.base.RequestCallback;
import cn.dradaria.neoshare.network.base.RequestError;
import cn.dradaria.neoshare.network.request.feedback.FeedbackTypesRequest;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.List;

/**
 * The fragment must be hosted by FeedbackActivity, because onTypeSelected casts getActivity() to
 * that type.
 */
public class FeedbackTypeFragment extends NeoBaseFragment implements FeedbackTypesAdapter.OnTypeSelectedListener {

    /** 视图：全局加载效果控件 */
    private LoadingView loadingView;

    /** 视图：问题反馈界面列表 */
    private RecyclerView recyclerView;

    /** 适配器：问题反馈界面列表适配器 */
    private FeedbackTypesAdapter adapter;

    /** 问题反馈界面列表数据 */
    private List<Feedback> feedbackTypes;

    @Override protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_feedback_select, container, false);

        // 初始化控件
        loadingView = (LoadingView) view.findViewById(R.id.view_loading);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // 问题反馈类型列表配置
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new FeedbackTypesAdapter(getContext());
        adapter.setListener(FeedbackTypeFragment.this);
        recyclerView.setAdapter(adapter);

        // feedbackTypes outlives the view, so a view rebuilt after a successful load shows the
        // list again without a new request; while the field is null, every view creation fetches.
        if (feedbackTypes != null) {
            adapter.setData(feedbackTypes);
        } else {
            loadingView.showLoading();
            loadFeedbackTypes();
        }

        // Retry repeats the first path: show the spinner, then request, so the error state is
        // replaced before the callback can set it again.
        loadingView.setOnRetryListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                loadingView.showLoading();
                loadFeedbackTypes();
            }
        });

        return view;
    }

    /**
     * 加载问题反馈界面列表
     */
    private void loadFeedbackTypes() {
        FeedbackTypesRequest request = new FeedbackTypesRequest(new RequestCallback() {
            @Override public void onSuccess(Object data) {
                ApiResponse response = (ApiResponse) data;
                // A reply that reports failure shows the error state and a toast; feedbackTypes
                // stays null, so the next view creation loads again.
                if (!response.isSuccess()) {
                    loadingView.showError();
                    ToastUtil.show(R.string.network_error);
                    return;
                }
                // The data is cast to List<Feedback> unchecked; keeping it in the field lets a
                // later view creation skip the request.
                feedbackTypes = (List<Feedback>) response.getData();
                adapter.setData(feedbackTypes);
                loadingView.hideLoading();
            }

            @Override public void onFail(RequestError error) {
                // Transport failures take the same error state and toast as a failed reply, and
                // also leave feedbackTypes unchanged.
                error.printStackTrace();
                loadingView.showError();
                ToastUtil.show(R.string.network_error);
            }
        });

        request.execute();
    }

    /**
     * 问题反馈类型适配器回调，当点击某个反馈类型时即被回调
     *
     * @param feedback 被点击的反馈类型
     */
    @Override
    public void onTypeSelected(Feedback feedback) {
        // A host of another type would throw ClassCastException here; the finishing or closing
        // check keeps the upload fragment off an activity that is going away.
        FeedbackActivity activity = (FeedbackActivity) getActivity();
        if (activity.isFinishing() || activity.isClosing()) {
            return;
        }

        activity.showUploadFragment(feedback);
    }
}
