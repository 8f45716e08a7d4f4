/*
 * Declares the view and presenter pair for composing a circle topic. The presenter receives a
 * title, content and an image path, answers validity and image questions, submits or saves a
 * draft, and exposes a CircleTopicItem. The view gets calls for progress, draft and content
 * display, image count, success, failure, loading, retry and completion.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.presentation.BaseView;

public interface CircleTopicContract {

    interface CircleTopicView extends BaseView<CircleTopicPresenter> {

        void showTopic(CircleTopicItem topic);

        void showTitle(String title);

        void showProgress(int progress);

        void hideProgress();

        void showDraft(CircleTopicItem topic);

        void showContent(String content);

        void showImageCount(int count);

        void clearInput();

        void showImage(String uri);

        void showEmpty();

        void showSuccess();

        void showFailure();

        void showLoading();

        void showRetry();

        void showDone();

        boolean isAttached();
    }

    interface CircleTopicPresenter extends PresenterView {

        void setTopicTitle(String title);

        void setTopicContent(String content);

        void setTopicImage(String path);

        boolean isTopicValid();

        boolean hasImage();

        void submitTopic();

        void saveDraft();

        CircleTopicItem getTopicItem();

    }

}
