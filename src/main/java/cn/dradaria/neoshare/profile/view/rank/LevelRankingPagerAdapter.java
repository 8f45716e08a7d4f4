/*
 * Feeds a three-page ranking pager in which each page is a RankingFragment for one period. All
 * pages share the rank type and user id given to the constructor. FragmentStatePagerAdapter calls
 * getItem again whenever a page's fragment has to be rebuilt.
 */
package cn.dradaria.neoshare.profile.view.rank;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class LevelRankingPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private int rankType;
    private String userId;

    public LevelRankingPagerAdapter(Context context, FragmentManager fm, int rankType, String userId) {
        super(fm);
        this.context = context;
        this.rankType = rankType;
        this.userId = userId;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0, 1 and 2 map to periods 1, 2 and 3. Any other position would leave the
        // period at 0, but getCount limits positions to 0 through 2.
        int rankPeriod = 0;
        switch (position) {
            case 0:
                rankPeriod = 1;
                break;
            case 1:
                rankPeriod = 2;
                break;
            case 2:
                rankPeriod = 3;
                break;
        }
        return RankingFragment.newInstance(rankType, rankPeriod, userId);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "视界周排行";
            case 1:
                return "视界月排行";
            case 2:
                return "好友总排行";
            default:
                // Positions beyond the three known pages fall back to the superclass title.
                return super.getPageTitle(position);
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

}
