/*
 * Pairs a view role that shows one label's detail, an empty state and refresh or loading
 * indicators with a presenter role that loads, refreshes and pages labels.
 */
package cn.dradaria.neoshare.discovery.label;

import cn.dradaria.neoshare.discovery.model.LabelDetail;
import cn.dradaria.neoshare.presentation.PresenterView;

public interface LabelContract {

  interface View2 extends cn.dradaria.neoshare.presentation.Presenter<Presenter> {

    void showEmptyState();

    void setRefreshing(boolean refreshing);

    void setLoadingVisible(boolean visible);

    void showLabels(LabelDetail label);
  }

  interface Presenter extends PresenterView {

    void loadMoreLabels();

    void refreshLabels();

    void loadLabels();
  }
}
