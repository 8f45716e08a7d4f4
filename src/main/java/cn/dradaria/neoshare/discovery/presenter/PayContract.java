/*
 * Declares the payment screen's callbacks and the single presenter action that pays from an order
 * code string.
 */
package cn.dradaria.neoshare.discovery.presenter;

import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

public interface PayContract {
    interface PayView extends Presenter<PayPresenter> {
        void onPaySuccess();

        void onPayFailed(int code, String message);

        /**
         * Called when the code cannot be parsed into an order.
         */
        void onOrderNotFound();
    }

    interface PayPresenter extends PresenterView {
        void payOrder(String code);
    }
}
