/*
 * Pairs a presenter side that pins or unpins a feed by a numeric type with a view side that shows
 * the raw result code.
 */
package cn.dradaria.neoshare.feed.presenter;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

public interface FeedToTopContract {
    interface FeedToTopPresenterApi extends PresenterView {
        void toTop(Feed feed, int toTopType);
    }

    interface FeedToTopViewApi extends Presenter<FeedToTopPresenterApi> {
        void showToTopResult(String code);
    }
}
