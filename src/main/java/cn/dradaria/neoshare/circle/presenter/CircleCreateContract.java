/*
 * Declares the two halves of circle creation: a presenter that uploads a cover photo and creates
 * the circle, and a view that receives numeric status codes and supplies the circle name and
 * description.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.presentation.PresenterView;

public class CircleCreateContract {
    public interface Presenter extends PresenterView {
        void createCircle(String photoKey, String circleName);

        void startCoverUpload(String photoPath);

    }

    public interface View2 extends cn.dradaria.neoshare.presentation.Presenter<Presenter> {
        void showCreated();

        void showStatus(int status);

        void showErrorStatus(int status);

        void showStatus(int status, String coverUrl);

        void showCoverError(int status);

        String getCircleName();

        String getCircleDescription();
    }
}
