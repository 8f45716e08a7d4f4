/*
 * Loads pages of circles with at most one request held: each load cancels the previous request,
 * and onUpdate cancels whatever is pending.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.circle.CirclePageRequest;

import java.util.List;

public class CircleListPresenter
	implements CircleListContract2.Presenter {
private CirclePageRequest request;

private CircleListContract2.View2 view;


    public CircleListPresenter(CircleListContract2.View2 view) {
	this.view = view;
}

@Override
public void onReset() {
}

@Override
public void onUpdate() {
	if (request != null) {
		request.cancel();
	}

}

    @Override
    public void loadCircles(int refresh, int size) {
	if (request != null) {
		request.cancel();
	}
	request = new CirclePageRequest(new ResultCallback() {

					@Override
					public void onSuccess(Object result) {
                        handleCircles((List<CircleItem>) result);
                    }

                    public void handleCircles(List<CircleItem> result) {
                        // The first loadCircles argument goes to the request and, compared with 1,
                        // to the view: loadCircles(1, 20) gives showCircles(true, ...),
                        // loadCircles(2, 20) gives false. Neither this nor showError checks that
                        // the view is attached.
                        view.showCircles(refresh == 1, result);

                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        view.showError();

                    }
                }, refresh, size);
        request.execute();
    }

}
