/*
 * Shows the photos for one label in a single-page view pager, taking the label from the "label"
 * intent extra. onCreate must set label before anything else reads it, because the pager adapter's
 * getItem and openImageGrid both use it to build their fragment or intent. openImageGrid asks the
 * user to log in when LoginHelper says a login is needed; otherwise it opens ImageGridActivity for
 * the same label.
 */
package cn.dradaria.neoshare.discovery.label;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.e;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.PhotoListFragment;
import cn.dradaria.neoshare.discovery.model.PhotoLabel;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.share.ImageGridActivity;
import cn.dradaria.neoshare.util.AnalyticsHelper;

import com.dradaria.photoview.AdvancedViewPager;

public class LabelPhotoListActivity extends AbstractActivity {

    private AdvancedViewPager viewPager;
    private PhotoListPagerAdapter pagerAdapter;
    private PhotoLabel label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.label_photo_list);

        // The caller must put a PhotoLabel under "label". The lines below use it without a null
        // check, and the adapter and openImageGrid rely on it later.
        label = (PhotoLabel) getIntent().getSerializableExtra("label");

        initActionBar();
        setActionBarTitle(label.getName());

        viewPager = (AdvancedViewPager) findViewById(R.id.main_view_pager);
        pagerAdapter = new PhotoListPagerAdapter(getSupportFragmentManager());
        // Keeps at most one page on either side of the current page alive. getCount reports only
        // one page.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);

    }
    
    /**
     * Supplies the single photo-list page. getItem builds the fragment from the label of the
     * enclosing activity.
     */
    private final class PhotoListPagerAdapter extends e {

        public PhotoListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            DebugLog.debug("trace", "PhotoListPagerAdapter getItem");
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // Appending "" turns the id into a string whatever its type. An id of 1 passes
                    // 6 as the first argument, and any other id passes 1. Both cases use "newest".
                    if("1".equals(label.getId()+"")){
                        fragment = PhotoListFragment.newInstance(6, label, "newest");
                    }else{
                        fragment = PhotoListFragment.newInstance(1, label, "newest");
                    }
                    DebugLog.debug("trace", "getItem hot");
                    break;
                // getCount returns 1, so position 0 is the only position the pager asks for.
                default:
                    throw new UnsupportedOperationException();
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            return 1;
        }

    }

    @Override
    protected final void openImageGrid() {
        if (LoginHelper.needsLogin(getApplicationContext())) {
            AnalyticsHelper.promptLogin(this);
        } else {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ImageGridActivity.class);
            // The id is sent as a string, made the same way as in getItem.
            intent.putExtra("label_id",label.getId()+"");
            intent.putExtra("label_name",label.getName());
            startActivity(intent);
        }
    }
}
