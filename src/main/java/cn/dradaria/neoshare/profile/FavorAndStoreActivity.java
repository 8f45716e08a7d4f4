/*
 * Opens a list of posts for one user, either the store list (type 8) or the favor list (type 9),
 * reading the user id, type, nickname and count from the launching intent. It sets a title that
 * depends on the type and on whether the user is the logged-in user. It then hosts a
 * FavorAndStoreFragment that does the loading. A double tap on the title broadcasts a refresh that
 * the fragment listens for.
 */
package cn.dradaria.neoshare.profile;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.LoginHelper;

public class FavorAndStoreActivity extends AbstractActivity {

    private String userId;
    // 8: store list, 9: favor list
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.showBackView();
        String title = "";
        Intent fromIntent = getIntent();
        userId = fromIntent.getStringExtra("userId");
        type = fromIntent.getIntExtra("type", 8);
        // isSelf only affects the favor title: the logged-in user sees a fixed string, while
        // anyone else's list shows their nickname.
        boolean isSelf = LoginHelper.getUserId(this).equals(userId);
        if (type == 8) {
            title = getString(R.string.my) + getString(R.string.store);
        } else if (type == 9) {
            if (isSelf) {
                title = getString(R.string.has_fav);
            } else {
                title = getString(R.string.others_favor, fromIntent.getStringExtra("nickName"));
            }
        }
        super.setTitleText(title);
        setContentView(R.layout.favor_and_store_layout);

        storeNum = fromIntent.getIntExtra("store_num", -1);

        // After recreation the fragment manager restores the fragment already in main_frame, so a
        // new one is only created and committed when none is found; this keeps two lists from
        // stacking.
        FavorAndStoreFragment fragment = (FavorAndStoreFragment) getFragmentManager().findFragmentById(R.id.main_frame);
        if (null == fragment) {
            fragment = FavorAndStoreFragment.newInstance(type, userId, storeNum);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, fragment);
            ft.show(fragment);
            ft.commit();
        }

    }

    @Override
    protected void onTitleDoubleClick() {
        // The action suffix is the list type, e.g. "refresh_favor_store9", which is the same
        // string the fragment registers its receiver for.
        sendBroadcast(new Intent("refresh_favor_store" + type));
    }

    int storeNum;
}
