/*
 * Loads one contest's detail and its qualification check, passing the results to the
 * ContestDetailView. onReset starts the detail load. If AccountPrefs reports the default app uid,
 * an anonymous key is requested first and the detail fetch runs from that request's listener.
 * Repository requests are registered in a CancelableRegistry, and onUpdate cancels any that are
 * still pending.
 */
package cn.dradaria.neoshare.contest.presenter;

import android.content.Context;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.ContestRespository;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.ConnectionListener;
import cn.dradaria.neoshare.service.parser.QualifyParser;
import cn.dradaria.neoshare.view.ToastUtil;

public class ContestDetailPresenterImpl implements ContestDetailContract.ContestDetailPresenter {

    private ContestDetailContract.ContestDetailView view;
    private CancelableRegistry taskManager;
    private Context context;
    private int contestId;

    public ContestDetailPresenterImpl(Context context, ContestDetailContract.ContestDetailView view, int contestId) {
        this.context = context;
        this.view = view;
        this.view.setPresenter(this);
        this.contestId = contestId;
        taskManager = new CancelableRegistry();
    }

    @Override
    public void onReset() {
        loadDetail();
    }

    @Override
    public void onUpdate() {
        taskManager.cancelAll();
    }

    @Override
    public void loadDetail() {
        // The fetch is chained to the key request: it runs in the listener's onStart, while the
        // listener's onFinish shows the network-error toast. The key request itself is not added
        // to taskManager, so onUpdate does not cancel it.
        if (AccountPrefs.isAppUidDefault(context)) {
            ConnectionListener listener = new ConnectionListener() {
                @Override
                public void onStart() {
                    fetchDetail();
                }

                @Override
                public void onFinish() {
                    ToastUtil.showToast(R.string.network_error);
                }
            };

            RequestManager.INSTANCE.getAnonymousKey(listener);
        } else {
            fetchDetail();
        }
    }

    /**
     * Public, so it can be called directly without the uid check in loadDetail. Success and
     * failure reach the view only while it is attached, and a failure always passes an empty error
     * text.
     */
    public void fetchDetail() {
        CancelableRequest cancelableRequest = ContestRespository.INSTANCE.getContestDetail(contestId, new DataCallback<ApiResponse<Contest>>() {
            @Override
            public void onSuccess(ApiResponse<Contest> contestApiResponse) {
                onDetailLoaded(contestApiResponse);
            }

            public void onDetailLoaded(ApiResponse<Contest> contest) {
                if (view.isAttached()) {
                    view.showDetail(contest);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                if (view.isAttached()) {
                    view.showError("");
                }
            }
        });
        taskManager.register(cancelableRequest);
    }

    @Override
    public void checkQualification() {
        // Runs independently of the detail load and the uid check. Like fetchDetail, it reports
        // only to an attached view and sends an empty error text on failure.
        CancelableRequest cancelableRequest = ContestRespository.INSTANCE.checkQualification(contestId, new DataCallback<QualifyParser>() {
            @Override
            public void onSuccess(QualifyParser qualifyParser) {
                onQualifyLoaded(qualifyParser);
            }

            public void onQualifyLoaded(QualifyParser qualify) {
                if (view.isAttached()) {
                    view.showQualification(qualify);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                if (view.isAttached()) {
                    view.showQualificationError("");
                }
            }
        });
        taskManager.register(cancelableRequest);
    }
}
