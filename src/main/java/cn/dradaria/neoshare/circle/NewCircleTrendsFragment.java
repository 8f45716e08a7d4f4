/*
 * Shows the circle-trends page as four sections that load in two phases and then stop the
 * pull-to-refresh spinner. The first phase loads the manage-circles and participate-in-circles
 * sections. Each section reports success or failure through the TrendsRefreshListener callbacks,
 * which post numbered messages to TrendsHandler, so all counting runs on the handler's thread.
 * When both first-phase sections have reported, onPartOneComplete loads the topics section, and
 * loads the recommend section only if both first-phase sections came back empty. When every
 * second-phase request has reported, onAllComplete resets the counters and ends the refresh.
 */
package cn.dradaria.neoshare.circle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.FirstPageFragment;
import cn.dradaria.neoshare.feed.FirstpageBaseFragment;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ManageCirclesLayout;
import cn.dradaria.neoshare.view.NeoScrollView;
import cn.dradaria.neoshare.view.ParticipateInCirclesLayout;
import cn.dradaria.neoshare.view.ParticipateInTopicsLayout;
import cn.dradaria.neoshare.view.RecommendCirclesLayout;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class NewCircleTrendsFragment extends FirstpageBaseFragment implements TrendsRefreshListener {
    private View rootView;
    private LoadingView loadingView;
    PullRefreshLayout pullRefreshLayout;
    private ManageCirclesLayout manageCirclesLayout;
    private ParticipateInTopicsLayout participateInTopicsLayout;
    private RecommendCirclesLayout recommendCirclesLayout;
    private ParticipateInCirclesLayout participateInCirclesLayout;
    private NeoScrollView scrollView;
    private Handler handler;
    /**
     * Pixel offset read from a dimension resource in onCreateView; the scroll listener compares
     * positions against it and against half of it.
     */
    int scrollThreshold = 0;
    /**
     * Number of second-phase requests to wait for: 2 when the recommend section is loaded, 1 when
     * it is hidden. It is static, so every instance of this fragment shares one value.
     */
    private static int expectedCount = 2; // 2 or 1

    /**
     * Per-phase outcome counters, bumped only in TrendsHandler and reset to zero when their phase
     * completes, so the next refresh counts from zero.
     */
    private AtomicInteger partOneFailCount = new AtomicInteger(0);
    private AtomicInteger partOneSuccessCount = new AtomicInteger(0);
    private AtomicInteger partTwoFailCount = new AtomicInteger(0);
    private AtomicInteger partTwoSuccessCount = new AtomicInteger(0);

    /**
     * Static class holding the fragment through a weak reference, so a message still queued does
     * not keep a destroyed fragment in memory; messages arriving after the fragment is collected
     * are dropped.
     */
    private static final class TrendsHandler extends Handler {
        private WeakReference<NewCircleTrendsFragment> fragmentRef;

        private TrendsHandler(NewCircleTrendsFragment fragment) {
            if (fragment != null) {
                fragmentRef = new WeakReference<NewCircleTrendsFragment>(fragment);
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            if (fragmentRef == null) {
                return;
            }
            NewCircleTrendsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case 1: // manage circles success
                case 3: // participate in circles success
                case 5: // participate in topics success
                case 7: // recommend circles success
                    // Only the counter for the phase this message belongs to is incremented; the
                    // other phase's success count stays 0 locally. For example, manage success
                    // gives 1+0 and no completion; a later participate-in-circles failure reads
                    // success 1 and fail 1, which makes 2 and completes phase one.
                    int failCountOne = fragment.partOneFailCount.get();
                    int failCountTwo = fragment.partTwoFailCount.get();
                    int successCountOne = 0;
                    int successCountTwo = 0;
                    switch (msg.what) {
                        case 1: // manage circles success
                            successCountOne = fragment.partOneSuccessCount.incrementAndGet();
                            break;

                        case 3: // participate in circles success
                            successCountOne = fragment.partOneSuccessCount.incrementAndGet();
                            break;

                        case 5: // participate in topics success
                            successCountTwo = fragment.partTwoSuccessCount.incrementAndGet();
                            break;

                        case 7: // recommend circles success
                            successCountTwo = fragment.partTwoSuccessCount.incrementAndGet();
                            break;

                        default:
                    }

                    // Any single success hides the full-page loading view, even before its phase
                    // is complete.
                    fragment.loadingView.hideLoading();

                    if ((successCountOne + failCountOne) == 2) {
                        // both part-one requests have finished
                        fragment.onPartOneComplete();
                    }
                    if ((successCountTwo + failCountTwo) == expectedCount) {
                        // all part-two requests have finished
                        fragment.onAllComplete();
                    }
                    break;

                case 2: // manage circles fail
                case 4: // participate in circles fail
                case 6: // participate in topics fail
                case 8: // recommend circles fail
                    // Mirror of the success branch: success counts are read, and only the failing
                    // phase's fail counter is incremented.
                    successCountOne = fragment.partOneSuccessCount.get();
                    successCountTwo = fragment.partTwoSuccessCount.get();
                    failCountOne = 0;
                    failCountTwo = 0;
                    switch (msg.what) {
                        case 2: // manage circles fail
                            failCountOne = fragment.partOneFailCount.incrementAndGet();
                            break;

                        case 4: // participate in circles fail
                            failCountOne = fragment.partOneFailCount.incrementAndGet();
                            break;

                        case 6: // participate in topics fail
                            failCountTwo = fragment.partTwoFailCount.incrementAndGet();
                            break;

                        case 8: // recommend circles fail
                            failCountTwo = fragment.partTwoFailCount.incrementAndGet();
                            break;

                        default:
                    }

                    if ((successCountOne + failCountOne) == 2) {
                        // both part-one requests have finished
                        fragment.onPartOneComplete();
                    }
                    if ((successCountTwo + failCountTwo) == expectedCount) {
                        // With expectedCount 2, a topics failure (1) followed by a recommend
                        // failure (2) shows the failure view; if either succeeded, loading is
                        // hidden instead.
                        if (failCountTwo == expectedCount) {
                            fragment.loadingView.showFailure(); // every part-two request failed
                        } else {
                            fragment.loadingView.hideLoading();
                        }
                        // all part-two requests have finished
                        fragment.onAllComplete();
                    }
                    break;

                default:
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new TrendsHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept across view re-creation, so lookups and listeners are set up
        // only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.new_circle_trends_fragment, container, false);
            loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
            pullRefreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout);
            pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    updateLoadingState();
                }
            });
            manageCirclesLayout = (ManageCirclesLayout) rootView.findViewById(R.id.manage_circles);
            manageCirclesLayout.setRefreshListener(this);
            scrollView = (NeoScrollView) rootView.findViewById(R.id.trend_scroll_view);
            participateInCirclesLayout = (ParticipateInCirclesLayout) rootView.findViewById(R.id.participate_in_circles);
            participateInCirclesLayout.setRefreshListener(this);
            participateInTopicsLayout = (ParticipateInTopicsLayout) rootView.findViewById(R.id.participate_in_topics);
            participateInTopicsLayout.setRefreshListener(this);
            recommendCirclesLayout = (RecommendCirclesLayout) rootView.findViewById(R.id.recommend_circles);
            recommendCirclesLayout.setRefreshListener(this);
            scrollThreshold = getResources().getDimensionPixelOffset(R.dimen.dimen_144);
            // Scroll movement drives the first page's scroll toggle listener, and it is ignored
            // while a pull refresh is running.
            scrollView.setScrollListener(new NeoScrollView.ScrollListener() {
                @Override
                public void onScrolled(int oldScrollY, int scrollY) {

                    Logger.debug("zpyzpyzpy", "oldScrollY - scrollY=" + (scrollY - oldScrollY));
                    if (!pullRefreshLayout.isRefreshing()) {
                        FirstPageFragment.ScrollToggleListener listener = getScrollToggleListener();
                        // A hide fires when the earlier position is past the threshold and scrollY
                        // is decreasing; a show fires when scrollY is increasing from within half
                        // the threshold. With a threshold of 288, moving from 300 to 290 hides,
                        // and moving from 100 to 110 shows.
                        if (oldScrollY > scrollThreshold && scrollY - oldScrollY < 0) {
                            if (listener != null) {
                                Logger.debug("zpyzpyzpy", "onScrollHide=" + oldScrollY);
                                listener.onScrollHide();
                            }
                        } else if ((scrollY - oldScrollY > 0) && oldScrollY <= scrollThreshold / 2) {
                            if (listener != null) {
                                Logger.debug("zpyzpyzpy", "onScrollShow = " + oldScrollY);
                                listener.onScrollShow();
                            }
                        }
                    }
                }
            });
        } else {
            // A view can have only one parent, so the cached view must be detached before the
            // container adds it again.
            if (rootView.getParent() != null) {
                // 把当前Fragment从其父组件里移除
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // Each time the view is (re)created, a full reload starts.
        setPageIndex(2);
        updateLoadingState();
        return rootView;
    }

    /**
     * Shows the full-page loading view only when all four sections are empty, so a refresh over
     * existing content keeps that content visible. It starts only phase one; phase two is chained
     * from onPartOneComplete.
     */
    final void updateLoadingState() {
        if (manageCirclesLayout.isEmpty() && participateInTopicsLayout.isEmpty() && participateInCirclesLayout.isEmpty()
                && recommendCirclesLayout.isEmpty()) {
            loadingView.showLoading();
        }
        manageCirclesLayout.loadData();
        participateInCirclesLayout.loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pending messages are discarded so no counting or view update happens after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public final void refresh() {
        Logger.debug("zpyzpy", "setRefresh");
        if (pullRefreshLayout != null) {
            scrollView.scrollTo(0, 0);
            pullRefreshLayout.autoRefresh();
        }
        onRefreshTriggered();
    }

    @Override
    public final void onPartLoaded(View view, int count) {
        Logger.debug("zpyzpy", "onRefreshComplete " + view);
        if (handler != null) {
            Message msg = new Message();
            if (view.equals(manageCirclesLayout)) {
                msg.what = 1;
            } else if (view.equals(participateInCirclesLayout)) {
                msg.what = 3;
            } else if (view.equals(participateInTopicsLayout)) {
                msg.what = 5;
            } else if (view.equals(recommendCirclesLayout)) {
                msg.what = 7;
            }
            msg.arg1 = count;
            handler.sendMessage(msg);
        }
    }

    @Override
    public final void onPartFailed(View view) {
        Logger.debug("zpyzpy", "onRefreshFail " + view);
        if (handler != null) {
            Message msg = new Message();
            if (view.equals(manageCirclesLayout)) {
                msg.what = 2;
            } else if (view.equals(participateInCirclesLayout)) {
                msg.what = 4;
            } else if (view.equals(participateInTopicsLayout)) {
                msg.what = 6;
            } else if (view.equals(recommendCirclesLayout)) {
                msg.what = 8;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Phase-one counters are reset first, so the next refresh counts again from zero.
     * Recommendations are requested only when the user has no managed or joined circles; otherwise
     * that section is hidden and phase two waits for the topics request alone.
     */
    private void onPartOneComplete() {
        Logger.debug("zpyzpy", "onPartOneRequestComplete");
        partOneFailCount.set(0);
        partOneSuccessCount.set(0);
        if (manageCirclesLayout.isEmpty() && participateInCirclesLayout.isEmpty()) {
            expectedCount = 2;
            recommendCirclesLayout.loadData();
        } else {
            recommendCirclesLayout.hide();
            expectedCount = 1;
        }
        participateInTopicsLayout.loadData();
    }

    /**
     * Ends the pull-to-refresh animation once the second phase has fully reported.
     */
    private void onAllComplete() {
        Logger.debug("zpyzpy", "onAllRequestComplete");
        partTwoFailCount.set(0);
        partTwoSuccessCount.set(0);
        pullRefreshLayout.setRefreshing(false);
    }

}
