package cn.dradaria.neoshare.discovery.label;

import cn.dradaria.neoshare.discovery.model.LabelDetail;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.presentation.BaseView;

/**
 * MVP contract for loading a label's detail and its list.
 */
public interface LabelContract {

  interface View2 extends BaseView<Presenter> {

    void showEmptyState();

    void setRefreshing(boolean refreshing);

    void setLoadingVisible(boolean visible);

    /**
     * Gets the whole label detail at once.
     */
    void showLabels(LabelDetail label);
  }

  interface Presenter extends PresenterView {

    void loadMoreLabels();

    void refreshLabels();

    void loadLabels();
  }
}
