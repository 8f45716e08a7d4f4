/*
 * Pairs a view side that displays a page of posts flagged as refresh or append, a certificate, or
 * a plain error, with a presenter side that loads paged posts for a token and session and loads
 * the certificate.
 */
package cn.dradaria.neoshare.feed.presenter;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.profile.model.CertificateInfo;

import java.util.List;

public class PostListContract {
    public interface  PostListViewApi extends Presenter<PostListPresenterApi> {
        void showPosts(List<SimplePost> list, boolean isRefresh);
        void showCertificate(CertificateInfo certificate);
        void showError();
    }

    public  interface  PostListPresenterApi extends PresenterView {
        void loadPosts(String token,String sessionId,int page,boolean isRefresh);
        void loadCertificate();
    }
}
