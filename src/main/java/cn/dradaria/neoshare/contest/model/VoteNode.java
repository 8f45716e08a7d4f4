/*
 * Common type for vote tree rows: a kind number and a title.
 */
package cn.dradaria.neoshare.contest.model;

public interface VoteNode {
	public int getKind();
	public String getTitle();
}
