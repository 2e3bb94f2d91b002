/*
 * Backs the leaderboard ListView with a list of rank entries. It makes one row per entry in list
 * order, showing the rank, the name and the contribution followed by "P".
 */
package com.elrenix.devsdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class OfferWallContributionLeaderboardListAdapter extends BaseAdapter {

	private ArrayList<ContributionRankUser> rankUserList;
	private LayoutInflater inflator;

	public OfferWallContributionLeaderboardListAdapter(Context context, ArrayList<ContributionRankUser> rankUserList) {
		// Keeps a reference to the caller's list, not a copy, so the count and rows follow that
		// list.
		this.rankUserList = rankUserList;
		this.inflator = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return rankUserList.size();
	}

	@Override
	public Object getItem(int position) {
		return rankUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are refilled. Only when no view is offered is a new one inflated, with no
		// parent.
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.offer_wall_contribution_leaderboard_item, null);
		}

		TextView itemRank = (TextView) convertView.findViewById(R.id.OfferWallContributionLeaderboardItemRank);
		TextView itemName = (TextView) convertView.findViewById(R.id.OfferWallContributionLeaderboardItemName);
		TextView itemContribution = (TextView) convertView.findViewById(R.id.OfferWallContributionLeaderboardItemContribution);

		ContributionRankUser rankUser = rankUserList.get(position);

		itemRank.setText(String.valueOf(rankUser.getRank()));
		itemName.setText(rankUser.getName());
		itemContribution.setText(String.valueOf(rankUser.getContribution()) + "P");

		return convertView;
	}


}
