/*
 * Declares the presenter and view interfaces for the credit record screen. The presenter loads
 * records by year, month, offset and page size, and the view shows the returned list or a load
 * failure.
 */
package cn.dradaria.neoshare.credit.presenter;

import cn.dradaria.neoshare.credit.model.CreditRecord;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface RecordContract {

    interface RecordPresenter extends PresenterView {
        void loadRecords(int year, int month, int offset, int size);
    }

    interface RecordView extends Presenter<RecordPresenter> {
        void showRecords(List<CreditRecord> recordList);

        void showLoadFailure();
    }

}
