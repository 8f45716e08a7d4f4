/*
 * Loads the circles shown on a home page and drives a HomePageView through refresh, paging and
 * error states. Types 0 and 1 fetch the user's circle page and then, in every outcome, the
 * participated circles. Any other type loads the top circle list, and only for the signed-in user.
 * Each outcome is recorded as a bit in its own int flag field, which later callbacks read to
 * choose between showing data, a load error or a network error. Every request is registered in
 * taskManager so that onUpdate can cancel them all at once.
 */
package cn.dradaria.neoshare.homepage.mvp;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.RepositoryManager;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class HomePageCirclePresenter implements HomePageContract.HomePagePresenter {
    /**
     * refreshFlags holds NO_CIRCLES, partFlags and moreFlags hold LOAD_PART_EMPTY, and topFlags
     * holds TOP_FLAG, so each field is either 0 or its one bit.
     */
    private static final int NO_CIRCLES = 2;
    private static final int LOAD_PART_EMPTY = 4;
    private static final int TOP_FLAG = 8;
    private int refreshFlags = 0;
    private int partFlags = 0;
    private int topFlags = 0;
    private int moreFlags = 0;
    private HomePageContract.HomePageView view;
    private RepositoryManager repository;
    private CancelableRegistry taskManager;
    /**
     * A participated page of at least this many items is taken to mean that more pages exist.
     */
    private int pageSize = 10;
    private int requestType;
    /**
     * Id of the last circle on the latest full participated page; loadMoreCircles resumes from it.
     */
    private long lastCircleId;

    /**
     * Binds itself to the view through setPresenter, so the view can call back into this presenter
     * after construction.
     */
    public HomePageCirclePresenter(HomePageContract.HomePageView view) {
        this.repository = RepositoryManager.getInstance();
        this.view = view;
        this.view.setPresenter(this);
        this .taskManager = new CancelableRegistry();
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {
        // Cancels every registered request and resets the refresh, participated and top flags.
        // moreFlags and lastCircleId are kept.
        this.taskManager.cancelAll();
        this.clearRefreshFlags();
        this.clearPartFlags();
        this.clearTopFlags();
    }

    public void loadCircles(String userId, int type) {
        this.requestType = type;
        // requestType is stored first because the callbacks read it later to pick the error view.
        if (type != 0 && type != 1) {
            if (isCurrentUser(userId)) {
                this.loadTopCircles();
            } else {
                this.view.setRefreshing(false);
                this.view.onLoadFinished();
                this.view.showNetworkError();
            }
        } else {
            this.loadCirclesPage(userId, 0L);
        }

    }

    @Override
    public void loadMoreCircles(String userId, int type) {
        // Paging runs only for type 1 and only after a full page. For example, a last page of 7
        // items clears moreFlags and stops further loads.
        if (type == 1 && this.hasMoreError()) {
            this.loadPartCircles(userId, this.lastCircleId);
        }

    }

    private void loadCirclesPage(final String userId, long lastId) {
        CancelableRequest request = this.repository.fetchCircleItems(userId, lastId, new DataCallback() {
            @Override
            public void onSuccess(Object result) {
                this.handleCirclePageResult((List<CircleItem>) result);
            }

            @Override
            public void onFailure(Exception exception) {
                // On failure the participated list is still requested, so that section can show
                // even when this one failed.
                HomePageCirclePresenter.this.addRefreshFlag(NO_CIRCLES);
                HomePageCirclePresenter.this.loadPartCircles(userId, 0L);
                view.setRefreshing(false);
                view.showLoadError();
            }

            public void handleCirclePageResult(List<CircleItem> result) {
                HomePageCirclePresenter.this.clearRefreshFlags();
                // An empty or null page counts as an error. With requestType 0 it shows the
                // network error; otherwise the page, possibly empty, is handed to showCirclesPage.
                // Either way the participated circles load next from start id 0.
                if (result == null || result.isEmpty()) {
                    HomePageCirclePresenter.this.addRefreshFlag(NO_CIRCLES);
                }

                NeoLog.debug("ldd", "loadManagedCircles is fail" + HomePageCirclePresenter.this.hasRefreshError());
                if (HomePageCirclePresenter.this.hasRefreshError() && requestType == 0) {
                    view.showNetworkError();
                } else {
                    view.showCirclesPage(result, false, HomePageCirclePresenter.this.isCurrentUser(userId));
                }

                HomePageCirclePresenter.this.loadPartCircles(userId, 0L);
                view.setRefreshing(false);
                view.onLoadFinished();
            }
        });
        this.taskManager.register(request);
    }

    private void loadPartCircles(final String userId, final long startId) {
        CancelableRequest request = this.repository.fetchParticipatedCircles(userId, startId, new DataCallback() {
            @Override
            public void onSuccess(Object result) {
                this.handlePartCircleResult((List<CircleItem>) result);
            }

            @Override
            public void onFailure(Exception exception) {
                HomePageCirclePresenter.this.addPartFlag(LOAD_PART_EMPTY);
                if (HomePageCirclePresenter.this.hasRefreshError() && HomePageCirclePresenter.this.hasPartError()) {
                    view.setLoadingMore(true);
                } else {
                    view.setRefreshing(false);
                    view.showLoadError();
                }

            }

            public void handlePartCircleResult(List<CircleItem> result) {
                HomePageCirclePresenter.this.clearPartFlags();
                if (result != null && !result.isEmpty()) {
                    // Example: 10 items with pageSize 10 stores the tenth item's circle id, which
                    // must parse as a long, and enables paging; 9 items disables it.
                    if (result.size() >= pageSize) {
                        lastCircleId = Long.parseLong(result.get(result.size() - 1).getCircle().getCircleId());
                        HomePageCirclePresenter.this.addMoreFlag(LOAD_PART_EMPTY);
                    } else {
                        HomePageCirclePresenter.this.clearMoreFlags();
                    }
                } else {
                    HomePageCirclePresenter.this.addPartFlag(LOAD_PART_EMPTY);
                }

                // Start id 0 is the first page. If both sections failed, the view shows its
                // loading-more state; if only this one failed under type 1, the network error
                // shows; otherwise the items are appended. Later pages always append, passing true
                // as the second argument instead of false.
                if (startId == 0L) {
                    NeoLog.debug("ldd", "isPartCircleFail=" + HomePageCirclePresenter.this.hasPartError());
                    if (HomePageCirclePresenter.this.hasPartError() && HomePageCirclePresenter.this.hasRefreshError()) {
                        view.setLoadingMore(true);
                    } else if (HomePageCirclePresenter.this.hasPartError() && !HomePageCirclePresenter.this.hasRefreshError() && requestType == 1) {
                        view.showNetworkError();
                    } else {
                        view.setLoadingMore(false);
                        view.appendCircles(result, false, HomePageCirclePresenter.this.isCurrentUser(userId));
                    }
                } else {
                    view.appendCircles(result, true, HomePageCirclePresenter.this.isCurrentUser(userId));
                }

                view.setRefreshing(false);
                view.onLoadFinished();
            }
        });
        this.taskManager.register(request);
    }

    private void loadTopCircles() {
        // Top circles are fetched with a null first argument and never chain another request.
        CancelableRequest request = this.repository.fetchCircleList(null, new DataCallback() {
            @Override
            public void onSuccess(Object result) {
                this.handleTopCircleResult((List<CircleItem>) result);
            }

            @Override
            public void onFailure(Exception exception) {
                // The flag is set just before the check, so a failure always shows the load error.
                HomePageCirclePresenter.this.addTopFlag(TOP_FLAG);
                view.setRefreshing(false);
                if (HomePageCirclePresenter.this.hasTopError()) {
                    view.showLoadError();
                }

            }

            public void handleTopCircleResult(List<CircleItem> result) {
                HomePageCirclePresenter.this.clearTopFlags();
                if (result == null || result.isEmpty()) {
                    HomePageCirclePresenter.this.addTopFlag(TOP_FLAG);
                }

                // showCircles receives the result even when it is null or empty; in that case the
                // load error follows instead of onLoadFinished.
                view.showCircles(result);
                view.setRefreshing(false);
                if (HomePageCirclePresenter.this.hasTopError()) {
                    view.showLoadError();
                } else {
                    view.onLoadFinished();
                }

            }
        });
        this.taskManager.register(request);
    }

    private void addRefreshFlag(int flag) {
        this.refreshFlags |= flag;
    }

    private void addPartFlag(int flag) {
        this.partFlags |= flag;
    }

    private void addTopFlag(int flag) {
        this.topFlags |= flag;
    }

    private void clearRefreshFlags() {
        this.refreshFlags = 0;
    }

    private void clearPartFlags() {
        this.partFlags = 0;
    }

    private void clearTopFlags() {
        this.topFlags = 0;
    }

    private boolean hasRefreshError() {
        // Tests the bit: refreshFlags 2 gives (2 & 2) == 2, which is true, while 0 gives false.
        return (this.refreshFlags & NO_CIRCLES) == 2;
    }

    private boolean hasPartError() {
        return (this.partFlags & LOAD_PART_EMPTY) == 4;
    }

    private boolean hasTopError() {
        return (this.topFlags & TOP_FLAG) == 8;
    }

    private void addMoreFlag(int flag) {
        this.moreFlags |= flag;
    }

    private void clearMoreFlags() {
        this.moreFlags = 0;
    }

    /**
     * True after a participated page came back full, which is the condition loadMoreCircles needs
     * to fetch the next page.
     */
    private boolean hasMoreError() {
        return (this.moreFlags & LOAD_PART_EMPTY) == 4;
    }

    /**
     * userId must be non-null; it is compared with the signed-in uid from AccountPrefs.
     */
    private boolean isCurrentUser(String userId) {
        return userId.equals(AccountPrefs.getAppUid(XApplication.getContext()));
    }
}
