package cn.dradaria.neoshare.circle;

import android.view.View;

/**
 * What a section of the circle trends page tells its page: it has shown its list (with how many
 * rows), or its list could not be loaded.
 */
public interface CircleListCallback {

    void onLoaded(View view, int count);

    void onLoadFailed(View view);
}
