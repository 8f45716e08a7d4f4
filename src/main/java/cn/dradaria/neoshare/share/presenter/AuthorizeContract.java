/*
 * Declares the contract between the authorize presenter and its view: the presenter fetches
 * authorize info, requests a one-key grant from an ApiResponse of photo info and publishes a list
 * of posts, while the view shows notices by show type, optionally flagged as a request error.
 */
package cn.dradaria.neoshare.share.presenter;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.AuthorizePhotoInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public class AuthorizeContract {

    public interface AuthorizePresenter extends Presenter<AuthorizeView> {
        void fetchAuthorizeInfo();
        void requestOneKeyGrant(ApiResponse<AuthorizePhotoInfo> photoInfoApiResponse);
        void publishPosts(List<SimplePost> posts, boolean ids);

    }

    public interface AuthorizeView extends PresenterView {
        void showNotice(String desc, String assistance, int showType);
        void showNotice(String desc, String assistance, final int showType, boolean requestError);

    }
}
