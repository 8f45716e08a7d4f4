/*
 * Runs a two-phase, pull-to-refresh load of four circle sections. The first phase loads managed
 * and joined circles. Once both answer, the second phase loads joined topics, plus recommended
 * circles only when both circle lists are empty. Each section reports back through onLoaded or
 * onLoadFailed, which post a message code to FragmentHandler. The handler tallies successes and
 * failures per phase in four atomic counters and, when a phase's expected count is reached, either
 * starts the next phase or ends the refresh.
 */
package cn.dradaria.neoshare.circle.trend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.CircleListCallback;
import cn.dradaria.neoshare.feed.FirstPageFragment;
import cn.dradaria.neoshare.feed.FirstpageBaseFragment;
import cn.dradaria.neoshare.utils.MessageSender;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ManageCirclesLayout;
import cn.dradaria.neoshare.view.NeoScrollView;
import cn.dradaria.neoshare.view.ParticipateInCirclesLayout;
import cn.dradaria.neoshare.view.ParticipateInTopicsLayout;
import cn.dradaria.neoshare.view.RecommendCirclesLayout;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class CircleTrendsFragment extends FirstpageBaseFragment implements CircleListCallback {
    private View rootView;
    private ManageCirclesLayout manageCirclesLayout;
    private RecommendCirclesLayout recommendCirclesLayout;
    private ParticipateInCirclesLayout participateInCirclesLayout;
    private ParticipateInTopicsLayout participateInTopicsLayout;
    private LoadingView loadingView;
    private NeoScrollView scrollView;
    PullRefreshLayout pullRefreshLayout;
    /**
     * Created in onCreate; onLoaded and onLoadFailed drop any result that arrives before it
     * exists.
     */
    private Handler handler;
    /**
     * Number of second-phase answers expected: 2 when recommended circles are requested as well as
     * topics, 1 otherwise. Being static, it is shared by every instance of the fragment.
     */
    private static int requestGroupCount = 2;
    /**
     * Pixel value of dimen_144 that the scroll listener compares against; it stays zero until the
     * view is first created.
     */
    int scrollThreshold2 = 0;
    /**
     * First-phase failures (managed and joined circles), added to secondPartCounter, the
     * first-phase successes, to detect when both have answered.
     */
    private AtomicInteger firstPartCounter = new AtomicInteger(0);
    private AtomicInteger secondPartCounter = new AtomicInteger(0);
    /**
     * Second-phase failures (topics and recommendations), added to fourthPartCounter, the
     * second-phase successes, and compared with requestGroupCount.
     */
    private AtomicInteger thirdPartCounter = new AtomicInteger(0);
    private AtomicInteger fourthPartCounter = new AtomicInteger(0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is built here on the main thread, so the counters are updated by messages
        // handled one at a time on that thread's Looper.
        handler = new FragmentHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept and reused when the view is recreated; it must be detached
        // from its old parent first, because a view can have only one parent.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        } else {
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
            recommendCirclesLayout = (RecommendCirclesLayout) rootView.findViewById(R.id.recommend_circles);
            manageCirclesLayout.setListener(this);
            scrollView = (NeoScrollView) rootView.findViewById(R.id.trend_scroll_view);
            participateInCirclesLayout = (ParticipateInCirclesLayout) rootView.findViewById(R.id.participate_in_circles);
            participateInCirclesLayout.setListener(this);
            participateInTopicsLayout = (ParticipateInTopicsLayout) rootView.findViewById(R.id.participate_in_topics);
            participateInTopicsLayout.setListener(this);
            recommendCirclesLayout.setListener(this);
            scrollThreshold2 = getResources().getDimensionPixelOffset(R.dimen.dimen_144);
            scrollView.setOnScrollListener(new NeoScrollView.ScrollListener() {
                @Override
                public void onScrollPositionChanged(int oldScrollY, int scrollY) {
                    AppLog.debug("devdevdev", "oldScrollY - scrollY=" + (scrollY - oldScrollY));
                    if (!pullRefreshLayout.isRefreshing()) {
                        // the head is not shown or hidden while a pull-to-refresh is running
                        final FirstPageFragment.HeadVisibilityListener listener = getHeadListener();
                        // Hides the head when the position moves back from beyond the threshold,
                        // and shows it when the position grows while still within half the
                        // threshold. For example, with a 300 px threshold, 400 to 380 hides, 100
                        // to 120 shows, and 200 to 220 does neither.
                        if ((oldScrollY > scrollThreshold2) && (scrollY - oldScrollY) < 0) {
                            if (listener != null) {
                                AppLog.debug("devdevdev", "onScrollHide=" + oldScrollY);
                                listener.onHideHead();
                            }
                        } else if ((scrollY - oldScrollY) > 0) {
                            if ((oldScrollY <= (scrollThreshold2 / 2)) && listener != null) {
                                AppLog.debug("devdevdev", "onScrollShow = " + oldScrollY);
                                listener.onShowHead();
                            }
                        }
                    }
                }
            });
        }
        setRefreshIndex(2);
        // Runs on every view creation, including when the cached view is reused, so each return of
        // the view starts a fresh first phase.
        updateLoadingState();
        return rootView;
    }

    final void updateLoadingState() {
        // The full loading indicator appears only when no section has content; otherwise the
        // existing content stays visible while the reload runs.
        if (manageCirclesLayout.isEmpty() && participateInTopicsLayout.isEmpty() && participateInCirclesLayout.isEmpty() && recommendCirclesLayout.isCircleListEmpty()) {
            loadingView.showLoading();
        }
        manageCirclesLayout.loadCircles();
        participateInCirclesLayout.loadCircles();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Dropping queued messages keeps late results from touching counters and views after
            // the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public final void refresh() {
        AppLog.debug("devdev", "setRefresh");
        if (pullRefreshLayout != null) {
            // to make new view shows at top
            scrollView.scrollTo(0, 0);
            pullRefreshLayout.autoRefresh();
        }
        notifyShowHead();
    }

    @Override
    public final void onLoaded(View view, int arg) {
        AppLog.debug("devdev", "onRefreshComplete " + view);
        if (handler != null) {
            Message msg = new Message();
            // Odd success codes: 1 and 3 belong to the first phase, 5 and 7 to the second. A view
            // matching none leaves what at 0, which the handler's switch ignores.
            if (view.equals(manageCirclesLayout)) {
                msg.what = 1;
            } else if (view.equals(participateInCirclesLayout)) {
                msg.what = 3;
            } else if (view.equals(participateInTopicsLayout)) {
                msg.what = 5;
            } else if (view.equals(recommendCirclesLayout)) {
                msg.what = 7;
            }
            msg.arg1 = arg;
            handler.sendMessage(msg);
        }
    }

    @Override
    public final void onLoadFailed(View view) {
        AppLog.debug("devdev", "onRefreshFail " + view);
        if (handler != null) {
            // Failure codes are the even partners of the success codes (2, 4, 6, 8). For an
            // unknown view the code stays -1, which matches no case in the handler.
            int what = -1;
            if (view.equals(manageCirclesLayout)) {
                what = 2;
            } else if (view.equals(participateInCirclesLayout)) {
                what = 4;
            } else if (view.equals(participateInTopicsLayout)) {
                what = 6;
            } else if (view.equals(recommendCirclesLayout)) {
                what = 8;
            }
            MessageSender.sendMessage(handler, what, null);
        }
    }

    private void onPartOneComplete() {
        AppLog.debug("devdev", "onPartOneRequestComplete");
        firstPartCounter.set(0);
        secondPartCounter.set(0);
        // With no managed or joined circles, recommendations are fetched and two second-phase
        // answers are awaited. Otherwise old recommendations are cleared and only the topics
        // answer counts.
        if (manageCirclesLayout.isEmpty() && participateInCirclesLayout.isEmpty()) {
            requestGroupCount = 2;
            recommendCirclesLayout.requestRecommendCircles();
        } else {
            recommendCirclesLayout.clearCircles();
            requestGroupCount = 1;
        }
        participateInTopicsLayout.refresh();
    }

    private void onAllRequestsComplete() {
        AppLog.debug("devdev", "onAllRequestComplete");
        fourthPartCounter.set(0);
        thirdPartCounter.set(0);
        // Stopping the refresh indicator also lets the scroll listener react again, since it skips
        // all scrolls while isRefreshing is true.
        pullRefreshLayout.setRefreshing(false);
    }

    private static final class FragmentHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a destroyed fragment in memory; once
         * the fragment is collected, messages are discarded.
         */
        private WeakReference<CircleTrendsFragment> fragmentRef;

        private FragmentHandler(CircleTrendsFragment actualFragment) {
            if (actualFragment != null) {
                fragmentRef = new WeakReference<CircleTrendsFragment>(actualFragment);
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            if (this.fragmentRef != null) {
                CircleTrendsFragment actualFragment = fragmentRef.get();
                if (actualFragment != null) {
                    switch (msg.what) {
                        case 2:
                        case 4:
                        case 6:
                        case 8: {
                            int requestCounter1 = 0;
                            int requestCounter2 = 0;
                            int secondPartCtr = actualFragment.secondPartCounter.get();
                            int fourthPartCtr = actualFragment.fourthPartCounter.get();
                            switch (msg.what) {
                                case 2: {
                                    requestCounter1 = actualFragment.firstPartCounter.incrementAndGet();
                                }
                                break;
                                case 4: {
                                    requestCounter1 = actualFragment.firstPartCounter.incrementAndGet();
                                }
                                break;
                                case 6: {
                                    requestCounter2 = actualFragment.thirdPartCounter.incrementAndGet();
                                }
                                break;
                                case 8: {
                                    requestCounter2 = actualFragment.thirdPartCounter.incrementAndGet();
                                }
                                break;
                            }
                            // Example: managed circles succeed (secondPartCounter 1), then joined
                            // circles fail; firstPartCounter becomes 1, and 1 + 1 = 2 completes
                            // the first phase.
                            if (requestCounter1 + secondPartCtr == 2) {
                                actualFragment.onPartOneComplete();
                            }
                            if (requestCounter2 + fourthPartCtr == requestGroupCount) {
                                // An error is shown only if every expected second-phase request
                                // failed. For example, with requestGroupCount 1, a topics failure
                                // gives 1 + 0 = 1, so the error appears.
                                if (requestCounter2 == requestGroupCount) {
                                    actualFragment.loadingView.showError();
                                } else {
                                    actualFragment.loadingView.hideLoading();
                                }
                                actualFragment.onAllRequestsComplete();
                            }
                        }
                        break;
                        case 1:
                        case 3:
                        case 5:
                        case 7: {
                            int requestSuccessCounter1 = 0;
                            int requestSuccessCounter2 = 0;
                            int firstPartSuccessCtr = actualFragment.firstPartCounter.get();
                            int thirdPartSuccessCtr = actualFragment.thirdPartCounter.get();
                            switch (msg.what) {
                                case 1: {
                                    requestSuccessCounter1 = actualFragment.secondPartCounter.incrementAndGet();
                                }
                                break;
                                case 3: {
                                    requestSuccessCounter1 = actualFragment.secondPartCounter.incrementAndGet();
                                }
                                break;
                                case 5: {
                                    requestSuccessCounter2 = actualFragment.fourthPartCounter.incrementAndGet();
                                }
                                break;
                                case 7: {
                                    requestSuccessCounter2 = actualFragment.fourthPartCounter.incrementAndGet();
                                }
                                break;
                            }
                            // Any single success hides the loading indicator at once, before the
                            // phase checks.
                            actualFragment.loadingView.hideLoading();
                            if (requestSuccessCounter1 + firstPartSuccessCtr == 2) {
                                actualFragment.onPartOneComplete();
                            }
                            // Example: with requestGroupCount 2, topics succeed, then
                            // recommendations succeed; fourthPartCounter reaches 2, and 2 + 0 = 2
                            // ends the refresh.
                            if (requestSuccessCounter2 + thirdPartSuccessCtr == requestGroupCount) {
                                actualFragment.onAllRequestsComplete();
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
}
