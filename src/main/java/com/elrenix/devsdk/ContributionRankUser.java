package com.elrenix.devsdk;

import java.io.Serializable;

/**
 * One row of the contribution leaderboard. Serializable so that the list travels in an Intent.
 */
public class ContributionRankUser implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int rank;
	private String name;
	private int contribution;
	
	public ContributionRankUser(int rank, String name, int contribution) {
		this.rank = rank;
		this.name = name;
		this.contribution = contribution;
	}
	
	public int getRank() {
		return rank;
	}
	
	public String getName() {
		return name;
	}
	
	public int getContribution() {
		return contribution;
	}
}
