/*
 * Callbacks a group row fires on tap to show or hide its child rows.
 */
package cn.dradaria.neoshare.contest.adapter;

import cn.dradaria.neoshare.contest.model.VoteNode;

/**
 * 展开/收起下级菜单的回调接口.
 */
public interface ExpandListener {
    void onExpand(VoteNode group);

    void onCollapse(VoteNode group);
}
