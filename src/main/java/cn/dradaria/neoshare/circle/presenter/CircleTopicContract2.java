/*
 * Declares the cover-upload screen: the presenter uploads a photo and sends a cover request, and
 * the view receives statuses, success and error signals and supplies the circle name and
 * description.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.presentation.PresenterView;

public class CircleTopicContract2 {
    public interface Presenter extends PresenterView {
        void startCoverUpload(String photoPath);

        void uploadCover(String key);


    }

    public interface View2 extends cn.dradaria.neoshare.presentation.Presenter<Presenter> {
        void showStatus(int status);



        void showErrorStatus(int status);

        void showSuccess();

        void showNetworkError();

        void showError(String message);

        void onCoverUploaded();

        String getCircleName();

        String getCircleDescription();
    }
}
