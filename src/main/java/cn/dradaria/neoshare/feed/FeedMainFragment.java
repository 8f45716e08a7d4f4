/*
 * Shows either a login page or one content screen inside a two-page pager with swiping turned off.
 * The content screen comes from the Type argument and the visible page from the current login
 * state. newInstance stores the type name in the arguments, onCreate reads it back, and
 * onCreateView builds both fragments, sets the adapter and selects a page. A receiver for the
 * LOGIN_STATUS_CHANGED broadcast is registered in onCreateView and unregistered in onDestroyView.
 */
package cn.dradaria.neoshare.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.LoginFragment;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.message.MessageFragment;
import cn.dradaria.neoshare.photocontest.PhotoContestFragment;
import cn.dradaria.neoshare.view.BTViewPager;

public class FeedMainFragment extends Fragment {

    private Context mContext;

    private LoginFragment loginFragment;
    private Fragment contentFragment;

    public Type type;

    public static enum Type {
        FEED, MESSAGE, PHOTOCONTEST
    };

    private BTViewPager viewPager;

    private FeedPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        // valueOf throws if the argument is missing or is not a Type name, so the fragment must be
        // built through newInstance.
        type = Type.valueOf(getArguments().getString("type"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.info("Main", "FeedMainFragment onCreateView");

        View view = inflater.inflate(R.layout.fragment_feed_content, null);
        viewPager = (BTViewPager) view.findViewById(R.id.container);
        // With swiping off, the visible page changes only through setCurrentItem calls such as
        // those in bindFragment.
        viewPager.setScrollable(false);

        pagerAdapter = new FeedPagerAdapter(getChildFragmentManager());

        loginFragment = LoginFragment.newInstance(false);

        // Each onCreateView builds new login and content fragments. FragmentPagerAdapter calls
        // getItem only for positions whose fragment the child manager does not already hold.
        switch (type) {
            case MESSAGE:
                contentFragment = new MessageFragment();
                break;
            case FEED:
                contentFragment = new FirstPageFragment();
                break;
            case PHOTOCONTEST:
                contentFragment = new PhotoContestFragment();
                break;
        }

        viewPager.setAdapter(pagerAdapter);

        bindFragment();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN_STATUS_CHANGED");
        // This registration is paired with the unregister in onDestroyView. mReceiver is already
        // set here, because field initializers run when the fragment is constructed.
        mContext.registerReceiver(mReceiver, intentFilter);

        return view;
    }

    private BroadcastReceiver mReceiver = new LoginStatusReceiver(this);

    public class FeedPagerAdapter extends FragmentPagerAdapter {

        public FeedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            Logger.debug("Main", "FeedPagerAdapter getItem index:" + i);

            switch (i) {
                case 0:
                    return loginFragment;
                case 1:
                    return contentFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, so the pager asks getItem only for positions 0 and 1.
            return 2;
        }

    }

    final void bindFragment() {

        Logger.debug("Main", "bindFragment");

        // page 0 holds the login fragment, page 1 the content
        if (LoginUtils.needsLogin(mContext)) {
            // Passing false switches pages without the scroll animation.
            viewPager.setCurrentItem(0, false);
        } else {
            viewPager.setCurrentItem(1, false);
        }
    }

    public static FeedMainFragment newInstance(Type mainType) {

        Logger.info("Main", "FeedMainFragment newInstance");

        FeedMainFragment frag = new FeedMainFragment();

        Bundle args = new Bundle();
        args.putString("type", mainType.name());

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mContext.unregisterReceiver(mReceiver);
    }
}
