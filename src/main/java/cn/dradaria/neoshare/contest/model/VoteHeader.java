/*
 * Top node of the vote tree, of kind 0, holding the vote's begin and end times and the minimum and
 * maximum number of choices.
 */
package cn.dradaria.neoshare.contest.model;

public class VoteHeader implements VoteNode {
	private long endTime;
	private long beginTime;
	private int maxChoices;
	private int minChoices;

	/**
	 * setTitle ignores its argument, so this call has no effect, and getTitle always returns the
	 * fixed string.
	 */
	public VoteHeader() {
		setTitle("votetitle");
	}

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long ts) {
		this.beginTime = ts;
	}

	public void setEndTime(long ts) {
		this.endTime = ts;
	}

	public void setMaxChoices(int n) {
		this.maxChoices = n;
	}

	
	public void setMinChoices(int n) {
		this.minChoices = n;
	}

	@Override
	public int getKind() {
		return 0;
	}

	@Override
	public String getTitle() {
		return "votetitle";
	}

	public void setTitle(String str) {
		// the header's title is fixed, see getTitle()
	}

}
