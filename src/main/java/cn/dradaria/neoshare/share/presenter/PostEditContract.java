/*
 * Pairs the post-editing view with its presenter: the presenter checks content length, mentioned
 * users, labels and grant info, and the view receives each result through its show methods.
 * PostEditPresenterImpl calls canCommit before every view update and skips the update when it
 * returns false.
 */
package cn.dradaria.neoshare.share.presenter;

import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.presentation.BaseView;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.share.model.UserGrantSigningInfo;

import java.util.List;

public class PostEditContract {

    public interface PostEditView extends BaseView<PostEditPresenter> {
        boolean canCommit();

        void showLabels(List<NeoLabelList> listList);

        void showLengthResult(boolean succeed);

        void showGrantInfo(UserGrantSigningInfo info);

        void showGrantFailed();

    }

    public interface PostEditPresenter extends PresenterView {
        void checkBlacklist(String userNick);

        void validateLength(String content, int maxLength);

        void loadHistoryTags();

        void refreshLabels();

        void loadGrantInfo();

        void requestOneKeyGrant();

    }
}
