package cn.dradaria.neoshare.profile;

import android.view.View;

/**
 * A page under the user page's lower tabs (NewProfileInfoActivity): the page's scrolling view,
 * which the page's pull-to-refresh asks whether it stands at its top.
 */
public abstract class ProfileTab extends BTFragment {

    public abstract View getContentView();
}
