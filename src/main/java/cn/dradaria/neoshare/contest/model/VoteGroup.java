/*
 * Group of vote options in the VoteNode tree, of kind 1, with a title, rank, description,
 * expansion flag and the list of its VoteChildren.
 */
package cn.dradaria.neoshare.contest.model;

import java.util.List;

public class VoteGroup implements VoteNode {
	private String title;
	private int rank;
	private String desc;
	private List<VoteChildren> children;
	private boolean expanded = false;

	public VoteGroup() {

	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public List<VoteChildren> getChildren() {
		return children;
	}

	public void setChildren(List<VoteChildren> children) {
		this.children = children;
	}

	/**
	 * Appends to the list held now, so setChildren must have supplied a non-null list first, or
	 * addAll throws NullPointerException.
	 */
	public void addChildren(List<VoteChildren> list) {
		children.addAll(list);
	}

	/**
	 * Returns the last option, or the group itself when there are no options, for example with a
	 * null or empty list.
	 */
	public VoteNode getLastNode() {
		if (children != null && !children.isEmpty()) {
			return children.get(children.size() - 1);
		} else {
			return this;
		}
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
