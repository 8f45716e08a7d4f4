package cn.dradaria.neoshare.discovery;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

import cn.dradaria.neoshare.R;

/**
 * Puts the experts' review home's answers on screen, on the main thread: the experts into the
 * head's pager, the reviewed works into the list (a refresh replaces them, a load-more adds to
 * them; a page shorter than the eight asked for ends the list), and a failure into the loading
 * view while nothing is shown.
 */
class ExpertReviewHandler extends Handler {

    static final int EXPERTS_LOADED = 1;
    static final int WORKS_LOADED = 2;
    static final int REQUEST_FAILED = 3;

    /** The works a page holds, as ExpertReviewActivity asks for them. */
    private static final int PAGE_SIZE = 8;

    private final ExpertReviewActivity activity;

    ExpertReviewHandler(ExpertReviewActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case EXPERTS_LOADED:
            activity.expertList.clear();
            activity.expertList.addAll((List<Expert>) msg.obj);
            activity.expertPagerAdapter.notifyDataSetChanged();
            break;
        case WORKS_LOADED:
            List<ExpertReview> works = (List<ExpertReview>) msg.obj;
            if (activity.refreshMode == ExpertReviewActivity.freshMode.refresh) {
                activity.reviews.clear();
                activity.listView.onRefreshComplete();
            } else {
                activity.listView.onLoadMoreComplete();
            }
            activity.reviews.addAll(works);
            activity.reviewAdapter.notifyDataSetChanged();
            if (activity.reviews.isEmpty()) {
                activity.loadingView.showEmpty(R.string.no_reviewed_works);
            } else {
                activity.loadingView.hide();
            }
            if (works.size() < PAGE_SIZE) {
                activity.listView.setNoMoreData();
            }
            break;
        case REQUEST_FAILED:
            activity.listView.onRefreshComplete();
            activity.listView.onLoadMoreComplete();
            if (activity.reviews.isEmpty()) {
                activity.loadingView.showFailed();
            }
            break;
        default:
            break;
        }
    }
}
