/*
 * One selectable vote option in the VoteNode tree, of kind 2, carried as a Feed with its own user,
 * title, position, weight, time, vote count and selection flag. Options sit under a VoteGroup. The
 * title is written through parseDate and read through getTitle, and the vote count is written
 * through setVoteCount and read through getApp.
 */
package cn.dradaria.neoshare.contest.model;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;

public class VoteChildren extends Feed implements VoteNode {
	private User user;
	private int index;
	private int weight;
	private long time2;
	private String title;
	private int position2;
	private int voteCount;
	private boolean selected;
	private int total; 
	/**
	 * Defaults to 4 until setMaxChoice changes it.
	 */
	private int maxChoice = 4;

	public VoteChildren() {

	}

	public int getApp() {
		return voteCount;
	}

	public void setVoteCount(int count) {
		voteCount = count;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public void setUser(User user) {
		this.user = user;
	}

	public int getPosition2() {
		return position2;
	}

	public void setPosition2(int position) {
		position2 = position;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Kind 2 marks an option row; VoteGroup returns 1 and VoteHeader returns 0.
	 */
	@Override
	public int getKind() {
		return 2;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void parseDate(String title) {
		this.title = title;
	}

	public void setTime(long time) {
		this.time2 = time;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getTotal(){
		return total; 
	}
	
	public void setTotal(int total){
		this.total = total; 
	}

	public void setMaxChoice(int max){
		maxChoice = max; 
	}

}
