/*
 * Shows the rank list handed over by the contribution screen, with a bold, non-selectable column
 * header above the rows. onCreate reads the list from the intent and buildLeaderboard attaches the
 * header and the adapter. This screen makes no request of its own.
 */
package com.elrenix.devsdk;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class OfferWallContributionLeaderboardActivity extends LSDevSDKBaseActivity {

	private ListView list;
	private OfferWallContributionLeaderboardListAdapter listAdapter;

	private ArrayList<ContributionRankUser> rankUser = new ArrayList<ContributionRankUser>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LSDevSDK.isInit) {
			finish();
		}
		else {
			setContentView(R.layout.offer_wall_contribution_leaderboard);

			ImageView backButton = (ImageView)findViewById(R.id.OfferWallHeadBack);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			TextView headTitle = (TextView) findViewById(R.id.OfferWallHeadTitle);
			headTitle.setText(Language.show(R.string.offer_contribution_leaderboard));

			list = (ListView) findViewById(R.id.OfferWallContributionLeaderboardList);

			// Rank list is passed in by the contribution screen
			rankUser = (ArrayList<ContributionRankUser>)getIntent().getSerializableExtra("rankUser");
			buildLeaderboard();
		}
	}

	private void buildLeaderboard() {
		// The header reuses the row layout, so its three titles line up with the columns below.
		// Inflating against the list without attaching applies the list's layout parameters.
		View header = getLayoutInflater().inflate(R.layout.offer_wall_contribution_leaderboard_item, list, false);

		TextView itemRank = (TextView) header.findViewById(R.id.OfferWallContributionLeaderboardItemRank);
		TextView itemName = (TextView) header.findViewById(R.id.OfferWallContributionLeaderboardItemName);
		TextView itemContribution = (TextView) header.findViewById(R.id.OfferWallContributionLeaderboardItemContribution);
		itemRank.setText(Language.show(R.string.offer_contribution_leaderboard_rank));
		itemName.setText(Language.show(R.string.offer_contribution_leaderboard_name));
		itemContribution.setText(Language.show(R.string.offer_contribution_leaderboard_point));
		itemRank.setTypeface(null, Typeface.BOLD);
		itemName.setTypeface(null, Typeface.BOLD);
		itemContribution.setTypeface(null, Typeface.BOLD);

		listAdapter = new OfferWallContributionLeaderboardListAdapter(this, rankUser);

		// The header is added before setAdapter, which older platform versions require. Passing
		// false for isSelectable makes taps on the header do nothing.
		list.addHeaderView(header, null, false);
		list.setAdapter(listAdapter);
	}

}
