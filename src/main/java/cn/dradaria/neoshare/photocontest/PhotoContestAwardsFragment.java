/*
 * Shows a contest's award photos as swipeable pages, one per inner group, under a sliding tab
 * strip titled with the group names. newInstance stores the contest id and group list in the
 * arguments bundle, onCreate reads them back, and onCreateView builds the pager once and returns
 * the same root view on later calls. Each page is an AwardPhotoFragment for that group's id,
 * created by the adapter through the child fragment manager. The lifecycle overrides report pause,
 * resume and stop to the instrumentation agent.
 */
package cn.dradaria.neoshare.photocontest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.model.InnerGroup;
import cn.dradaria.neoshare.view.BTViewPager;
import cn.dradaria.neoshare.view.tab.SlidingTabLayout;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class PhotoContestAwardsFragment extends Fragment {
    /**
     * Inner groups in page order; index i gives both the tab title and the page at position i.
     */
    private List<InnerGroup> groupList;
    private BTViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private AwardsPagerAdapter pagerAdapter;
    private View rootView;
    /**
     * Contest id handed to every page; -1 when the argument is absent.
     */
    private int contestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be built through
        // newInstance or given an equivalent bundle.
        Bundle arguments = getArguments();
        contestId = arguments.getInt("action_id", -1);
        groupList = arguments.getParcelableArrayList("contest_innergroup");
    }

    public static PhotoContestAwardsFragment newInstance(int contestId,
            ArrayList<InnerGroup> groupList) {
        // groupList must be non-null here, because its size is read for the log message.
        AppLog.debug("PhotoContestAwardsActivity", "newInstance,contestId=" + contestId
                + "groupList size=" + groupList.size());
        PhotoContestAwardsFragment awardsFragment = new PhotoContestAwardsFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("action_id", contestId);
        arguments.putParcelableArrayList("contest_innergroup", groupList);
        awardsFragment.setArguments(arguments);
        return awardsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view outlives view recreation. A view can have only one parent, so it is
        // detached from its old container before being returned again; otherwise adding it would
        // throw.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Building happens only on the first call, so the adapter, tab layout and pager are
            // created once per fragment instance.
            rootView = inflater.inflate(R.layout.photo_contest_awards_activity, null);
            // The adapter uses the child fragment manager, so the page fragments are owned by
            // this fragment.
            pagerAdapter = new AwardsPagerAdapter(getChildFragmentManager());
            tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.page_indicator);
            viewPager = (BTViewPager) rootView.findViewById(R.id.view_pager);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.initTabStyle();
            tabLayout.setIndicatorColors(new int[] {
                    android.R.color.transparent
            });
            tabLayout.applyTabStyle();
            tabLayout.setViewPager(viewPager);
        }
        return rootView;
    }

    private final class AwardsPagerAdapter extends FragmentPagerAdapter {
        public AwardsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return groupList.get(position).getName();
        }

        @Override
        public final Fragment getItem(int position) {
            AppLog.verbose("PhotoContestAwardsActivity", "getItem,position=" + position);
            AppLog.verbose("PhotoContestAwardsActivity", "getItem,mGroupList.get(position).getId()=" + groupList.get(position).getId());
            // FragmentPagerAdapter calls getItem only when the child fragment manager holds no
            // fragment for this position, so each page is created once and later reattached. Each
            // page gets the contest id, an empty string, the group's id and false.
            return AwardPhotoFragment.newInstance(contestId, "",
                    groupList.get(position).getId(), false);
        }

        @Override
        public final int getCount() {
            // The page count follows the group list, so an empty list shows no pages.
            return groupList.size();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            AppLog.verbose("PhotoContestAwardsActivity", "destroyItem 1");
            // FragmentPagerAdapter detaches the page fragment here rather than removing it, so its
            // state is kept until the page is reattached.
            super.destroyItem(container, position, object);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            AppLog.verbose("PhotoContestAwardsActivity", "instantiateItem 1");
            return super.instantiateItem(container, position);

        }
    }

    @Override
    public void onPause() {
        // The agent is told of a pause or resume before the superclass call and of a stop after
        // it.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass()
                .getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
