/*
 * Shows the voting tab of a contest as one expandable list: a header node, then one group node per
 * vote group, with each group's entries loaded on demand. When there are no groups, entries are
 * appended flat under the header. All nodes live in the items list, which ExpandRecyclerAdapter
 * renders. Loading and voting go through a VoteContract presenter, which calls back into
 * showVotes, showVoteResult and showVoteError. currentGroupId and page track which group is being
 * paged. Tapping an entry casts a vote after a login check and an optional confirm dialog, whose
 * "don't ask again" choice is stored in SecurePrefs.
 */
package cn.dradaria.neoshare.contest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.adapter.ExpandRecyclerAdapter;
import cn.dradaria.neoshare.contest.model.InnerGroup;
import cn.dradaria.neoshare.contest.model.VoteChildren;
import cn.dradaria.neoshare.contest.model.VoteGroup;
import cn.dradaria.neoshare.contest.model.VoteHeader;
import cn.dradaria.neoshare.contest.model.VoteNode;
import cn.dradaria.neoshare.contest.model.VoteStats;
import cn.dradaria.neoshare.contest.presenter.VoteContract;
import cn.dradaria.neoshare.contest.presenter.VotePresenterImpl;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.view.MedalInfoWebViewActivity;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContestVoteFragment extends ContestBaseFragment implements VoteContract.VoteView,ExpandRecyclerAdapter.GroupUpdateListener,ExpandRecyclerAdapter.ChildClickListener,NeoRecyclerView.OnEndReachedListener {
    private static final String TAG = ContestVoteFragment.class.getSimpleName();
    private Contest contest;
    private NeoRecyclerView recyclerView2;
    /**
     * Flat node list in display order. The adapter receives this same list, so changes here must
     * be followed by a notify call on it.
     */
    private List<VoteNode> items = new ArrayList<>();
    private ExpandRecyclerAdapter adapter;
    private VoteContract.VotePresenter presenter;
    private List<InnerGroup>  groups;
    /**
     * Stays -1 when the contest has no groups, which is also the id sent for ungrouped loads.
     */
    private int currentGroupId = -1;
    /**
     * A single page counter shared by all groups; opening a group that has not loaded yet resets
     * it to 1.
     */
    private int page = 1;
    /**
     * Keeps a second coin reminder from opening while one is already on screen.
     */
    private volatile boolean dialogShowing = false;

    private boolean noGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The contest comes from the arguments set in newInstance, under the key "tag".
        contest = (Contest) getArguments().getSerializable("tag");
        // The header is added before the groups, so it stays at index 0 above them.
        initVoteInfo();
        groups = contest.getVoteInfo().getGroups();
        if (groups != null && groups.size() > 0) {
            // The first group is the one loaded when the tab first becomes visible.
            currentGroupId = groups.get(0).getId();
            for (int i = 0; i < groups.size(); i++) {
                InnerGroup group = groups.get(i);
                VoteGroup voteGroup = new VoteGroup();
                // rank stores the server group id; findGroupIndex and onGroupUpdated rely on this.
                voteGroup.setRank(group.getId());
                voteGroup.setDesc(group.getName());
                // Each group gets a random title so that no two groups share one.
                voteGroup.setTitle("parent" + UUID.randomUUID().toString());
                voteGroup.setExpanded(false);
                items.add(voteGroup);
            }
        } else {
            noGroup = true;
        }
    }

    private void initVoteInfo() {
        if (contest != null && contest.getVoteInfo() != null) {
            VoteHeader header = new VoteHeader();
            header.setBeginTime(contest.getVoteInfo().getEndTime());
            header.setEndTime(contest.getVoteInfo().getBeginTime());
            header.setMaxChoices(contest.getVoteInfo().getLast_day());
            header.setMinChoices(contest.getVoteInfo().getLast_hour());
            items.add(header);
        }
    }

    public static ContestVoteFragment newInstance(Contest contest) {
        ContestVoteFragment fragment = new ContestVoteFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("tag", contest);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void scrollToTop() {
        if (recyclerView2 != null) {
            recyclerView2.scrollToPosition(0);
        }
    }

    @Override
    public void updateTabVisibility() {

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // presenter is assigned only in setPresenter, so the next line depends on this constructor
        // handing itself to setPresenter.
        new VotePresenterImpl(this);
        presenter.onReset();
        View view = inflater.inflate(R.layout.topic_award_fragment, parent, false);
        recyclerView2 = (NeoRecyclerView) view.findViewById(R.id.neo_more_recycler);
        // The adapter shares the items list built in onCreate.
        adapter = new ExpandRecyclerAdapter(activity, items);
        recyclerView2.setAdapter(adapter);
        recyclerView2.hideFooter();
        recyclerView2.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        recyclerView2.setOnLoadMoreListener(this);
        //解决recycleview adapter中notifyItemChanged引起图片闪动的问题
        recyclerView2.getItemAnimator().setChangeDuration(0L);
        adapter.setScrollListener(new ExpandRecyclerAdapter.ScrollListener() {
            @Override
            public void onScrollRequested(final int pos) {
                NeoLog.debug("dev", "pos" + pos);
                recyclerView2.scrollToPosition(pos);
            }
        });
        adapter.setExpandCallback(this);
        adapter.setChildClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onUpdate();
    }

    @Override
    public View getScrollableView() {
        return recyclerView2;
    }

    /**
     * Loads page 1, either for the first group or ungrouped with -1.
     */
    @Override
    protected void onFirstVisible() {
        // 加载投奖信息
        if (noGroup) {
            presenter.loadVotes(contest.getId(), -1, page);
        } else {
            presenter.loadVotes(contest.getId(), currentGroupId, page);
        }
    }

    @Override
    public void onLoadMore() {
        // page is incremented before the call, so the second load asks for page 2 of
        // currentGroupId.
        presenter.loadVotes(contest.getId(), currentGroupId, ++page);
    }


    /**
     * @param groupId 作品分组id
     */
    @Override
    public void showVotes(List<VoteChildren> votes, int groupId) {
        // Without groups, entries are appended after the header. A page of fewer than 16 entries,
        // or an empty one, marks the end of the list.
        if (noGroup) {
            NeoLog.info(TAG, "responseVotesWorkInfoSucc" + " noGroup:" + noGroup);
            if (votes != null && !votes.isEmpty()) {
                items.addAll(votes);
                adapter.notifyDataSetChanged();
                if (votes.size() < 16) {
                    recyclerView2.setFooterTheEnd();
                } else {
                    recyclerView2.hideFooter();
                }
            } else {
                recyclerView2.setFooterTheEnd();
            }
        } else {
            // Grouped mode looks up the group node that the response belongs to by its id.
            int groupIndex = findGroupIndex(groupId);
            VoteGroup group = (VoteGroup) items.get(groupIndex);
            if (votes != null) {
                // The first page expands the group with its entries. Later pages are inserted
                // after the group's current last node.
                if (group.getChildren() == null || group.getChildren().size() == 0) {
                    group.setChildren(votes);
                    group.setExpanded(true);
                    adapter.expand(group);
                    NeoLog.info(TAG, "responseVotesWorkInfoSucc" + " doExpand 1");
                } else {
                    // The last node is taken before adding, so the adapter knows where the new
                    // entries start.
                    VoteNode last = group.getLastNode();
                    group.addChildren(votes);
                    adapter.expandWithChildren(last, votes);
                    NeoLog.info(TAG, "responseVotesWorkInfoSucc" + " doExpand 2");
                }
                if (votes.size() < 16) {
                    //分页使用
                    recyclerView2.setFooterTheEnd();
                } else {
                    recyclerView2.hideFooter();
                }
            } else {
                //如果已经到底了
                recyclerView2.setFooterTheEnd();
            }
        }
    }

    /**
     * Nodes of kind 1 are groups, matched on rank; the result is -1 if no group matches.
     */
    private int findGroupIndex(int groupId) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                VoteNode node = items.get(i);
                if (node.getKind() == 1 && ((VoteGroup)node).getRank() == groupId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Nodes of kind 2 are entries, whose string id is parsed to an int for comparison; a
     * non-numeric id throws NumberFormatException.
     */
    private int findChildIndex(int childId) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                VoteNode node = items.get(i);
                if (node.getKind() == 2 && Integer.parseInt(((VoteChildren)node).getId()) == childId) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void showError(String error) {

    }

    @Override
    public void showVoteResult(VoteStats stats) {
        if (isAttached()) {
            // The entry is found through stats.getMinChoice(). Its total, selected flag and weight
            // then come from getMaxChoice(), isClosed() and getVoted().
            int childId = findChildIndex(stats.getMinChoice());
            if (childId >= 0) {
                VoteChildren children = (VoteChildren)items.get(childId);
                if (stats != null) {
                    children.setTotal(stats.getMaxChoice());
                    children.setSelected(stats.isClosed());
                    children.setWeight(stats.getVoted());
                    adapter.notifyItemChanged(childId);
                    // Toast choice: voted == 1 gives the first-vote text. A higher count gives the
                    // "second time" text, with getTotal() - getVoted() as its number, when closed
                    // is true, and the "last time" text otherwise.
                    if (stats.getVoted() == 1) {
                        ToastUtil.showToast(R.string.vote_succ_reminder);
                    } else if (stats.getVoted() > 1 && stats.isClosed()) {
                        ToastUtil.showToast(activity.getString(R.string.vote_succ_reminder_second_time, (stats.getTotal() - stats.getVoted())));
                    } else if (stats.getVoted() > 1 && !stats.isClosed()) {
                        ToastUtil.showToast(R.string.vote_succ_reminder_last_time);
                    }
                }
            }
        }

    }

    @Override
    public void showVoteError(String errorCode, int total) {
        // Each recognised code is handled on its own; any other code shows the generic network
        // error toast.
        if ("9001001".equals(errorCode)) {
            //不在活动投票时间内
            ToastUtil.showToast(R.string.not_vote_time);
        } else if ("9001003".equals(errorCode)) {
            // For this code the second argument is used as an entry id, and that entry is shown as
            // not selected again.
            int childId = findChildIndex(total);
            if (childId >= 0) {
                VoteChildren children = (VoteChildren)items.get(childId);
                children.setSelected(false);
                adapter.notifyItemChanged(childId);
            }
        } else if ("9001004".equals(errorCode)) {
            showCoinReminder();
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }

    @Override
    public void setPresenter(VoteContract.VotePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onGroupUpdated(VoteGroup group) {
        // Only a group whose children have never been loaded triggers a request, which makes it
        // current and restarts paging at 1.
        if (group.getChildren() == null) {
            // 需要从网络端加载该组的作品票数信息
            currentGroupId = group.getRank();
            page = 1;
            presenter.loadVotes(contest.getId(), group.getRank(), page);
        }
    }

    @Override
    public void onChildClick(final VoteChildren children) {
        // The vote flow continues only when checkLoginAndNotify returns false.
        if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
            // The confirm dialog appears only when the entry's total is above 0 and the user has
            // not turned the hint off; otherwise the vote is sent at once.
            if (children.getTotal() > 0 && !shouldSkipHint()) {
                showVoteConfirm(children);
            } else {
                presenter.vote(contest.getId(), Integer.parseInt(children.getId()));
            }
        }
    }

    /**
     * Both buttons save the "don't ask again" choice if it is ticked, but only the OK button sends
     * the vote.
     */
    private void showVoteConfirm(final VoteChildren children) {
        LinearLayout view= (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.vote_alert_dialog, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
        DialogUtils.newViewResourceDialog(activity, view, R.string.ok, R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, ContestVoteFragment.class);
                        if (checkBox.isChecked()) {
                            saveNoHintPreference();
                        }
                        presenter.vote(contest.getId(), Integer.parseInt(children.getId()));
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, ContestVoteFragment.class);
                        if (checkBox.isChecked()) {
                            saveNoHintPreference();
                        }
                    }
                });
    }

    private void showCoinReminder() {
        // The flag is set before the dialog is built and cleared by either button, so repeated
        // errors open at most one reminder at a time.
        if (!dialogShowing) {
            dialogShowing = true;
            LinearLayout view= (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.vote_alert_dialog, null);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
            TextView title = (TextView) view.findViewById(R.id.dialog_title);
            title.setText(R.string.vote_coin_reminder);
            // The same dialog layout is reused, with its checkbox hidden, because this reminder
            // has no "don't ask again" option.
            checkBox.setVisibility(View.GONE);
            DialogUtils.newViewResourceDialog(activity, view, R.string.go_to_collect_coin, R.string.cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, ContestVoteFragment.class);
                            dialogShowing = false;
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), MedalInfoWebViewActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, ContestVoteFragment.class);
                            dialogShowing = false;
                        }
                    });
        }
    }

    /**
     * Writes the same key that shouldSkipHint reads, defaulting to false so the hint shows until
     * it is turned off.
     */
    private void saveNoHintPreference() {
        SecurePrefs.putPrivateBoolean(XApplication.getContext(), "vote_cost_not_hint_again", true);
    }

    private boolean shouldSkipHint() {
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(), "vote_cost_not_hint_again", false);
    }

}
