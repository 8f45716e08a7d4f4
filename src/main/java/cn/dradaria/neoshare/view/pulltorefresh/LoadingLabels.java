/*
 * Setters a loading view offers for its icon and its pull, refreshing, release and last-updated
 * texts.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.graphics.drawable.Drawable;

public interface LoadingLabels {
    void setLoadingDrawable(Drawable drawable);

    void setPullLabel(CharSequence label);

    void setRefreshingLabel(CharSequence label);

    void setReleaseLabel(CharSequence label);

    void setLastUpdatedLabel(CharSequence label);
}
