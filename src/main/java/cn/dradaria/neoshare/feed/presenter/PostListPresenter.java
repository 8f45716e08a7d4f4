/*
 * Forwards post-page and certificate requests to the shared repository and passes each result
 * straight to the view, or a bare error on failure. Each request is registered so that onUpdate
 * can cancel any still pending. The isRefresh flag is not sent with the request; it is only echoed
 * back to the view alongside the posts.
 */
package cn.dradaria.neoshare.feed.presenter;

import android.content.Context;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.profile.model.CertificateInfo;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository;

import java.util.List;

public class PostListPresenter implements PostListContract.PostListPresenterApi {

	public static final String TAG = PostListPresenter.class.getSimpleName();
	private PostListContract.PostListViewApi view;
	private CancelableRegistry subscriptions = null;
	private DataRepository repository;
	private Context context;

	/**
	 * Unlike the other presenters in this package, it does not register itself with the view
	 * through setPresenter.
	 */
	public PostListPresenter(Context context, PostListContract.PostListViewApi view) {
		this.context = context;
		this.view = view;
		this.repository = DataRepository.getInstance();
		subscriptions = new CancelableRegistry();
	}

	@Override
	public void onReset() {

	}

	@Override
	public void onUpdate() {
		subscriptions.cancelAll();
	}

	@Override
	public void loadPosts(String token, String sessionId, int page, final boolean isRefresh) {
		CancelableRequest call = repository.fetchPosts(token, sessionId, page, new DataCallback<List<SimplePost>>() {
			@Override
			public void onSuccess(List<SimplePost> data) {
				onPostsLoaded(data);
			}

			private void onPostsLoaded(List<SimplePost> data) {
				view.showPosts(data, isRefresh);
			}

			@Override
			public void onFailure(Exception error) {
				// Both loads report failure through the same showError, so the view cannot tell
				// which request failed.
				view.showError();
			}
		});
		subscriptions.register(call);
	}

	@Override
	public void loadCertificate() {
		CancelableRequest call = repository.fetchCertificate(new DataCallback<CertificateInfo>() {
			@Override
			public void onSuccess(CertificateInfo data) {
				onCertificateLoaded(data);
			}

			private void onCertificateLoaded(CertificateInfo data) {
				view.showCertificate(data);
			}

			@Override
			public void onFailure(Exception error) {
				view.showError();
			}
		});

		subscriptions.register(call);
	}
}
