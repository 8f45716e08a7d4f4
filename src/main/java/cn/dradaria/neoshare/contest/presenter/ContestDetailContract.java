/*
 * Pairs the contest detail presenter and view: loadDetail is answered by showDetail or showError,
 * and checkQualification by showQualification or showQualificationError, so each request has its
 * own error path.
 */
package cn.dradaria.neoshare.contest.presenter;

import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.service.parser.QualifyParser;

public class ContestDetailContract {

    public interface ContestDetailPresenter extends PresenterView {

        public void loadDetail();

        public void checkQualification();
    }

    public interface ContestDetailView extends Presenter<ContestDetailPresenter> {

        public void showError(String error);

        public void showDetail(ApiResponse<Contest> contest);

        public void showQualification(QualifyParser qualify);

        public void showQualificationError(String error);
    }
}
