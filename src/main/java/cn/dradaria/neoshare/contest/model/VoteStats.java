/*
 * Plain holder for a vote's totals: total and voted counts, a closed flag, and the minimum and
 * maximum choices. The fields are package-private, so classes in this package can also read or
 * write them directly.
 */
package cn.dradaria.neoshare.contest.model;

public class VoteStats {
	int total;
	int voted;
	boolean closed; 
	int maxChoice;
	int minChoice;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getVoted() {
		return voted;
	}

	public void setVoted(int voted) {
		this.voted = voted;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public int getMaxChoice() {
		return maxChoice;
	}

	public void setMaxChoice(int maxChoice) {
		this.maxChoice = maxChoice;
	}

	public int getMinChoice() {
		return minChoice;
	}

	public void setMinChoice(int minChoice) {
		this.minChoice = minChoice;
	}
}
