/*
 * Loads the Tapjoy offer from the server, fills the screen with it and lets the player redeem
 * credited points. The content stays hidden until a fetch succeeds: onResume calls fetchOffer,
 * whose API callback builds a TapjoyOffer and hands it to buildOffer, or shows an alert whose
 * button closes the screen. collect sends the redeem request, passes the prize to the SDK
 * listener, and every alert it shows fetches the offer again when confirmed. The progressDialog
 * field holds whichever dialog was opened last, and onCreate must set binder and scrollLayout
 * before buildOffer can use them.
 */
package com.elrenix.devsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wuman.androidimageloader.ImageViewBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the Tapjoy offer. "Do" opens Tapjoy's offer wall; once Tapjoy has credited points to the
 * player, "collect" redeems them. The offer is fetched again on every resume, so coming back from
 * Tapjoy's wall shows the new points.
 */
public class OfferWallTapjoyOfferActivity extends LSDevSDKBaseActivity {

	private ScrollView scrollLayout;
	private TapjoyOffer offer;
	private ImageViewBinder binder;
	private boolean isFetchingOffer = false;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calling finish inside onCreate makes Android go straight to onDestroy without onResume,
		// so fetchOffer never runs on a screen with no layout.
		if (!LSDevSDK.isInit) {
			finish();
			return;
		}

		setContentView(R.layout.offer_wall_tapjoy_offer);
		TextView headTitle = (TextView) findViewById(R.id.OfferWallHeadTitle);
		headTitle.setText(TapjoyOffer.getTypeName());
		ImageView backButton = (ImageView) findViewById(R.id.OfferWallHeadBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		binder = new ImageViewBinder(LSDevSDK.imageLoader);

		scrollLayout = (ScrollView) findViewById(R.id.OfferWallTapjoyOfferLayout);
		// INVISIBLE keeps the layout's space but shows nothing until buildOffer has filled every
		// view.
		scrollLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		fetchOffer();
	}

	private void fetchOffer() {
		// onResume can run again while a request is still pending; without this guard a second
		// dialog would replace the field, and the first one could never be dismissed.
		if (isFetchingOffer) return;
		isFetchingOffer = true;
		// The dialog is indeterminate and not cancelable, so it blocks the screen until the
		// callback dismisses it.
		progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_loading), true, false);
		// A failed fetch leaves no offer to show, so confirming the alert closes the screen.
		final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishOfferWallDetail();
			}
		};
		API api = new API();
		api.request("offerwall_tapjoy_get", new JSONObject(), new APICallback() {
			@Override
			public void onFinished(Object... object) {
				// The dialog is dismissed and the flag is cleared before parsing, so a
				// JSONException still leaves both reset.
				progressDialog.dismiss();
				isFetchingOffer = false;

				JSONObject json = (JSONObject) object[0];
				try {
					boolean result = json.getBoolean("result");
					// The value is discarded; the read only makes a missing resultCode throw,
					// which leads to the connection error alert.
					json.getString("resultCode");

					// This is read before result is checked, so a failed answer without
					// data.tapjoy_info shows the connection error rather than "offer not exists".
					JSONObject wallInfo = json.getJSONObject("data").getJSONObject("tapjoy_info");

					if (result && wallInfo.getString("type").compareTo("tapjoy") == 0) {
						offer = new TapjoyOffer(wallInfo);
						buildOffer();
					}
					else {
						// The alert is skipped when the screen is already closing, for example
						// when the player left while the request was pending.
						if (!isFinishing()) {
							new AlertDialog.Builder(OfferWallTapjoyOfferActivity.this).setMessage(Language.show(R.string.alert_message_offer_not_exists)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (!isFinishing()) {
						new AlertDialog.Builder(OfferWallTapjoyOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
					}
				}
			}
		});
	}

	/**
	 * Points waiting (a positive prize) show the collect button, otherwise the do button.
	 */
	private void buildOffer() {
		ImageView logoImage = (ImageView) findViewById(R.id.OfferWallTapjoyOfferImage);
		TextView titleText = (TextView) findViewById(R.id.OfferWallTapjoyOfferTitle);
		TextView subTitle1 = (TextView) findViewById(R.id.OfferWallTapjoyOfferSubTitle1);
		TextView subTitle2 = (TextView) findViewById(R.id.OfferWallTapjoyOfferSubTitle2);
		TextView prizeText = (TextView) findViewById(R.id.OfferWallTapjoyOfferPrize);
		Button acceptButton = (Button) findViewById(R.id.OfferWallTapjoyOfferAcceptButton);
		Button redeemButton = (Button) findViewById(R.id.OfferWallTapjoyOfferRedeemButton);
		TextView actionDescriptionText = (TextView) findViewById(R.id.OfferWallTapjoyOfferActionDescription);
		TextView actionStepText = (TextView) findViewById(R.id.OfferWallTapjoyOfferActionStep);
		TextView descriptionText = (TextView) findViewById(R.id.OfferWallTapjoyOfferDescription);

		binder.bind(logoImage, offer.getImageUrl());
		titleText.setText(offer.getTitle());
		subTitle1.setText(offer.getSubTitle1());
		subTitle2.setText(offer.getSubTitle2());
		prizeText.setText(offer.getPrizeTag());
		prizeText.setTextColor(offer.highlight ? Color.RED : Color.BLACK);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TapjoyController.showOfferWall();
			}
		});
		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collect();
			}
		});
		// The two conditions are opposites, so exactly one button shows: prize 0 shows the do
		// button, and prize 300 shows the collect button.
		acceptButton.setVisibility(offer.getPrize() > 0 ? View.GONE : View.VISIBLE);
		redeemButton.setVisibility(offer.getPrize() > 0 ? View.VISIBLE : View.GONE);

		actionDescriptionText.setText(Language.show(R.string.offer_tapjoy_action_description));
		actionStepText.setText(offer.getActionStep());
		descriptionText.setText(offer.getDescription());

		scrollLayout.setVisibility(View.VISIBLE);
	}

	private void collect() {
		progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_processing), true, false);
		// Each outcome fetches the offer again, so after a successful redeem the reloaded offer
		// brings back the do button.
		final DialogInterface.OnClickListener refetchClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fetchOffer();
			}
		};
		API api = new API();
		api.request("offerwall_tapjoy_redeem", new JSONObject(), new APICallback() {
			@Override
			public void onFinished(Object... object) {
				progressDialog.dismiss();
				JSONObject json = (JSONObject) object[0];
				try {
					boolean result = json.getBoolean("result");
					json.getString("resultCode");
					JSONObject data = json.getJSONObject("data");

					if (result) {
						// The prize credited to the host and the prize shown in the message both
						// come from the server's answer, not from the offer on screen.
						int prize = data.getInt("prize");
						LSDevSDK.listener.onAddCoin(prize);
						if (!isFinishing()) {
							// The placeholders take the prize and the unit in that order, for
							// example 500 and "coins".
							new AlertDialog.Builder(OfferWallTapjoyOfferActivity.this).setMessage(Language.show(R.string.alert_message_tapjoy_collect, new String[] {Integer.toString(prize), LSDevSDK.getUnit()})).setTitle(Language.show(R.string.alert_title_congratulations)).setPositiveButton(Language.show(R.string.btn_confirm), refetchClickListener).setCancelable(false).show();
						}
					}
					else {
						if (!isFinishing()) {
							new AlertDialog.Builder(OfferWallTapjoyOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), refetchClickListener).setCancelable(false).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (!isFinishing()) {
						new AlertDialog.Builder(OfferWallTapjoyOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), refetchClickListener).setCancelable(false).show();
					}
				}
			}
		});
	}

	/**
	 * A dialog still open would be leaked with the closing window, so it is dismissed first.
	 */
	private void finishOfferWallDetail() {
		if (progressDialog != null) progressDialog.dismiss();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A request still pending when the screen is destroyed would leave its dialog attached to
		// a window that no longer exists.
		if (progressDialog != null) progressDialog.dismiss();
	}
}
