/*
 * Pairs the label-picking screen with its presenter. The screen side receives label lists, search
 * results, history and a highlight position; the presenter side keeps selection, history and
 * search state and saves the selection.
 */
package cn.dradaria.neoshare.share.presenter;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.ArrayList;
import java.util.List;

public class LabelContract {
    /**
     * Methods LabelPresenter calls to push results to the screen, each after a local change or a
     * network reply.
     */
    public interface LabelContractView extends Presenter<LabelContractPresenter> {
        void showLabelsWithMessage(List<NeoLabel> labels, String message);

        void showSearchLabels(List<NeoLabel> labels);

        void showSearchResult(String searchKey, List<NeoLabel> labels);

        void showLabelLists(List<NeoLabelList> labelLists);

        void showHistory(List<NeoLabel> labels);

        void highlightRecommendAt(int position);
    }

    /**
     * Operations the screen calls; LabelPresenter implements them and owns the selected, history,
     * recommended and search label lists.
     */
    public interface LabelContractPresenter extends PresenterView {
        List<NeoLabel> loadHistoryLabels();

        List<NeoLabel> getHistoryLabels();

        void removeLabel(NeoLabel label);

        ArrayList<NeoLabelList> getNewLabelLists();

        List<NeoLabelList> filterLabelLists(List<NeoLabelList> labelLists);

        void loadLabelLists();

        List<NeoLabel> getSelectedLabels();

        List<NeoLabel> extractRecommendLabels(List<NeoLabelList> labelLists);

        void selectLabel(NeoLabel label, boolean isChecked);

        void updateSelection(boolean isChecked, NeoLabel selectedLabel);

        List<NeoLabel> getSearchLabels();

        boolean isSelected(NeoLabel label);

        void addSearchLabel(String searchStr);

        void search(String searchStr);

        void saveSelectedLabels();
    }
}
