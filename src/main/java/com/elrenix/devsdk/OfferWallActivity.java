/*
 * Screen listing reward offers fetched from the offerwall_list API. Each onResume clears the list
 * and requests it again behind a modal progress dialog; pull-to-refresh runs the same fetch, and
 * isFetchingOffer drops a second request while one is pending. Each entry of the reply's wall
 * array becomes an Offer subclass chosen by its type string and is kept only if canShowInList
 * returns true. Tapping a row hands control to that offer, and a failed or malformed reply shows
 * an error dialog whose button closes the screen.
 */
package com.elrenix.devsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallActivity extends LSDevSDKBaseActivity{
	private ProgressDialog progressDialog = null;
	private ArrayList<Offer> offerList;
	private OfferWallListAdapter offerWallListAdapter;
	private ListView list;
	private SwipeRefreshLayout swipeView;
	/**
	 * Set before a request and cleared in its callback; while true, refreshOfferWall returns at
	 * once.
	 */
	private boolean isFetchingOffer = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language.show reads the SDK's application context, so the screen finishes immediately
        // when LSDevSDK is not initialised.
        if(LSDevSDK.isInit == false){
        	finish();
        }
        else{
	        setContentView(R.layout.offer_wall);
	        
	        TextView headTitle = (TextView) this.findViewById(R.id.OfferWallHeadTitle);
	        // Shown here with no replacement, so any placeholder in the string appears as written
	        // until a successful fetch fills it with the unit.
	        headTitle.setText(Language.show(R.string.offer_wall_title_default));
			
			ImageView backButton = (ImageView) this.findViewById(R.id.OfferWallHeadBack);
			backButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        OfferWallActivity.this.onBackPressed();
				} 	
			});
			
			ImageView signButton = (ImageView) this.findViewById(R.id.OfferWallSignButton);
			signButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OfferWallActivity.this,OfferWallContributionActivity.class);
					OfferWallActivity.this.startActivity(intent);
				} 	
			});
	        
	        this.list = (ListView) this.findViewById(R.id.OfferWallList);
	        
	        this.offerList = new ArrayList<Offer>();
	        swipeView = (SwipeRefreshLayout) this.findViewById(R.id.OfferWallSwipeLayout);
	        this.list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Pull-to-refresh is enabled only while the first row is visible, so scrolling
					// back up inside the list is not taken as a refresh gesture.
					if (firstVisibleItem == 0) {
						OfferWallActivity.this.swipeView.setEnabled(true);
		            } else {
		            	OfferWallActivity.this.swipeView.setEnabled(false);
		            }
				}
	        });
	        this.offerWallListAdapter = new OfferWallListAdapter(this, this.offerList);
	        this.list.setAdapter(this.offerWallListAdapter);
	        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        		Offer offer = OfferWallActivity.this.offerList.get(position);
	        		offer.onClickInList(OfferWallActivity.this);
	        	}
	        });
	        
	        this.swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	        		OfferWallActivity.this.swipeView.setRefreshing(true);
	            	OfferWallActivity.this.refreshOfferWall();
	            }
	        });
        }
	}
    
    private void refreshErrorHandle(){
        // No dialog is shown once the activity is finishing, since it would have no window to
        // attach to.
        if(this.isFinishing() == false){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(Language.show(R.string.alert_message_connection_error))
		        .setTitle(Language.show(R.string.alert_title_error))
		        .setPositiveButton(Language.show(R.string.btn_confirm),new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		// The dialog is not cancelable, so confirming is the only way out, and it
		        		// closes the whole offer wall.
		        		OfferWallActivity.this.finishOfferWall();
		        	}
		        }).setCancelable(false).show();
        }
    }
	
	private void refreshOfferWall(){
		if(this.isFetchingOffer == false){
			this.isFetchingOffer = true;
			// Indeterminate, non-cancelable dialog that blocks input until the callback dismisses
			// it on success, on failure or on a parse error.
			this.progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_processing), true, false);
			JSONObject json = new JSONObject();
			
	        // Clearing before the request removes stale offers while the new list loads.
	        this.offerList.clear();
	        this.offerWallListAdapter.notifyDataSetChanged();
	        
			API api = new API();
			api.request("offerwall_list", json, new APICallback(){
				public void onFinished(Object... params){
					// Cleared first so a later refresh can start whatever this reply turns out to
					// be.
					OfferWallActivity.this.isFetchingOffer = false;
					JSONObject json = (JSONObject)params[0];
					try{
						boolean result = json.getBoolean("result");
						// The value is unused; reading it makes a reply without resultCode throw
						// JSONException and take the error path, as does a missing data object
						// even when result is false.
						json.getString("resultCode");
						JSONObject data = json.getJSONObject("data");
						if(result){
							OfferWallActivity.this.progressDialog.dismiss();								
							TextView headTitle = (TextView) OfferWallActivity.this.findViewById(R.id.OfferWallHeadTitle);
					        headTitle.setText(Language.show(R.string.offer_wall_title_default, new String[]{ LSDevSDK.getUnit() }));
					        
					        String reminderText = data.getString("reminder");
					        TextView reminder = (TextView) OfferWallActivity.this.findViewById(R.id.OfferWallReminder);
					        // An empty reminder hides the banner; any other text is shown.
					        if(reminderText.compareTo("") != 0){
					        	reminder.setVisibility(View.VISIBLE);
					        	reminder.setText(reminderText);
					        }else{
					        	reminder.setVisibility(View.GONE);
					        }
					        
					        Offer offer = null;
							JSONArray wallList = data.getJSONArray("wall");
							for(int i = 0; i < wallList.length(); i++){
								JSONObject wall = wallList.getJSONObject(i);
								offer = null;
								// The type string selects the subclass: download, rate, tapjoy or
								// pollfish; entries of any other type are skipped.
								if(wall.getString("type").compareTo("download") == 0) {
									offer = new DownloadOffer(wall);
								}else if(wall.getString("type").compareTo("rate") == 0) {
									offer = new RateOffer(wall);
								}else if(wall.getString("type").compareTo("tapjoy") == 0){
									offer = new TapjoyOffer(wall);
								}else if(wall.getString("type").compareTo("pollfish") == 0){
									offer = new PollfishOffer(wall);
								}
								
								if(offer != null && offer.canShowInList(OfferWallActivity.this) == true){
									OfferWallActivity.this.offerList.add(offer);
								}
							}
							OfferWallActivity.this.offerWallListAdapter.notifyDataSetChanged();
							OfferWallActivity.this.swipeView.setRefreshing(false);
					        TextView view = (TextView) OfferWallActivity.this.findViewById(R.id.OfferWallNoListText);
						}else{
							OfferWallActivity.this.progressDialog.dismiss();
				        	OfferWallActivity.this.refreshErrorHandle();
						}
					}catch(JSONException e){
						e.printStackTrace();
						// A parse error partway through the loop leaves the offers added so far in
						// the list; notifying shows them behind the error dialog.
						OfferWallActivity.this.offerWallListAdapter.notifyDataSetChanged();
						OfferWallActivity.this.progressDialog.dismiss();
			        	OfferWallActivity.this.refreshErrorHandle();
					}
				}
			});
		}
	}
	
	public void onResume() {
		super.onResume();
		// Fetching on each resume means returning to this screen reloads the list, unless a fetch
		// is still pending.
		this.refreshOfferWall();
	}
	
	public void onDestroy() {
		super.onDestroy();
		// The dialog stays null until the first fetch; dismissing it here keeps a showing dialog
		// from outliving the activity.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
	
	private void finishOfferWall(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		swipeView.setRefreshing(false);
		finish();
	}
}
