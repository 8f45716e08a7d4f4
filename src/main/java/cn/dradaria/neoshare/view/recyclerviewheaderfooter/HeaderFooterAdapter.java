package cn.dradaria.neoshare.view.recyclerviewheaderfooter;

import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

/**
 * An adapter whose last row is a {@link LoadingFooter}: it hands the footer out (under either
 * name) and the list sets its state through these forms.
 */
public interface HeaderFooterAdapter {

    default LoadingFooter getLoadingFooter() {
        return getFooter();
    }

    default LoadingFooter getFooter() {
        return null;
    }

    default void setFooter(LoadingFooter.State state) {
        LoadingFooter footer = getLoadingFooter();
        if (footer != null) {
            footer.setState(state);
        }
    }

    default void hideFooter() {
        setFooter(LoadingFooter.State.HIDE);
    }

    default void resetFooter() {
        hideFooter();
    }

    default void showFooterNormal() {
        setFooter(LoadingFooter.State.Normal);
    }

    default void setFooterNormal() {
        showFooterNormal();
    }

    default void showNormalFooter() {
        showFooterNormal();
    }

    default void resetFooterNormal() {
        showFooterNormal();
    }

    default void showFooterLoading() {
        setFooter(LoadingFooter.State.Loading);
    }

    default void showLoadingFooter() {
        showFooterLoading();
    }

    default void setFooterLoading() {
        showFooterLoading();
    }

    default void showFooterEnd() {
        setFooter(LoadingFooter.State.TheEnd);
    }

    default void showFooterTheEnd() {
        showFooterEnd();
    }

    default void showTheEnd() {
        showFooterEnd();
    }

    default void setFooterTheEnd() {
        showFooterEnd();
    }

    default void showFooterNetworkError() {
        setFooter(LoadingFooter.State.NetWorkError);
    }

    default void showNetworkError() {
        showFooterNetworkError();
    }

    default void setFooterNetWorkError() {
        showFooterNetworkError();
    }
}
