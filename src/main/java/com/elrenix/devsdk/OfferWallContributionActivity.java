/*
 * Runs the user's daily contribution screen. onResume asks the server for "contribution_info",
 * fetchContribution copies the reply into this activity's fields, and buildContribution renders
 * them, wires the buttons and starts a countdown to the end of the day. The redeem button posts
 * "contribution_redeem", saves the next sign time, schedules a reminder, credits coins through the
 * SDK listener and then fetches again. The countdown's onFinish and the redeem success dialog also
 * call fetchContribution, and isFetchingContribution keeps a second info request from starting
 * while one is pending. A failed or malformed reply shows a non-cancelable error alert whose
 * button closes the screen.
 */
package com.elrenix.devsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallContributionActivity extends LSDevSDKBaseActivity {

	private ProgressDialog progressDialog = null;
	/**
	 * True from the start of an info request until a reply callback clears it (both the info and
	 * the redeem callbacks reset it). While it is set, fetchContribution returns at once, so
	 * onResume or the timer cannot stack requests or loading dialogs.
	 */
	private boolean isFetchingContribution = false;

	// Get from server
	private int todayContribution = 0;
	/**
	 * A rank of 0 or below is shown as "--" by buildContribution.
	 */
	private int todayRank = 0;
	private int yesterdayContribution = 0;
	private int yesterdayRank = 0;
	private int prize = 0;
	/**
	 * True only when the server's can_redeem string is exactly "true". It chooses the redeem
	 * button's label and background, and whether a tap sends a redeem request or shows an
	 * already-signed notice.
	 */
	private boolean canRedeem = false;
	/**
	 * Replaced by a new list on each successful fetch. The leaderboard button reads the field when
	 * tapped, so it sends whichever list is current.
	 */
	private ArrayList<ContributionRankUser> rankUser = new ArrayList<ContributionRankUser>();
	/**
	 * Seconds until the day ends. The server sets it, each countdown tick overwrites it, and
	 * updateTimeLeftTime reads it.
	 */
	private int dayTimeLeft = 0;

	/**
	 * At most one timer runs. buildContribution cancels the old one before starting another, and
	 * onDestroy and finishOfferWallContribution cancel it as well.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Set in onDestroy. A reply that arrives later, for example after a rotation, builds nothing.
	 */
	private boolean isActivityDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without SDK initialization the screen closes before any layout is set.
		if (!LSDevSDK.isInit) {
			finish();
		}
		else {
			setContentView(R.layout.offer_wall_contribution);

			ImageView backButton = (ImageView)findViewById(R.id.OfferWallHeadBack);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			TextView headTitle = (TextView) findViewById(R.id.OfferWallHeadTitle);
			headTitle.setText(Language.show(R.string.offer_contribution_head_title));
		}

	}

	/**
	 * Starts the info request unless one is already running, and shows a modal, non-cancelable
	 * loading dialog until the reply is handled. On success it fills the fields and calls
	 * buildContribution. Otherwise the error alert's button calls finishOfferWallContribution.
	 */
	private void fetchContribution() {
		if (!isFetchingContribution) {
			isFetchingContribution = true;
			progressDialog = ProgressDialog.show(this, "",
					Language.show(R.string.dialog_message_loading), true, false);
			final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishOfferWallContribution();
				}
			};

			API api = new API();
			api.request("contribution_info", new JSONObject(), new APICallback() {
				@Override
				public void onFinished(Object... object) {
				    // Cleared first, so the next call can fetch again whatever the outcome of this
				    // reply.
				    isFetchingContribution = false;
				    if (isActivityDestroyed) {
				    	return;
				    }
				    
					JSONObject json = (JSONObject)object[0];
					try {
						boolean result = json.getBoolean("result");
						// The value is unused, but a missing resultCode throws JSONException and
						// sends the reply to the error alert.
						json.getString("resultCode");

						// data is read before result is checked, so a failure reply without a data
						// object also ends in the catch branch.
						JSONObject data = json.getJSONObject("data");
						if (result) {
							todayContribution = data.getInt("today_contribution");
							todayRank = data.getInt("today_rank");
							yesterdayContribution = data.getInt("yesterday_contribution");
							yesterdayRank = data.getInt("yesterday_rank");
							prize = data.getInt("prize");
							canRedeem = data.getString("can_redeem").equals("true");
							dayTimeLeft = data.getInt("day_time_left");

							rankUser = new ArrayList<ContributionRankUser>();
							JSONArray jsonArray = data.getJSONArray("rank_list");
							// A missing rank, name or contribution key in any entry throws before
							// buildContribution runs, so the views keep their previous content.
							for (int i = 0 ; i < jsonArray.length() ; i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								rankUser.add(new ContributionRankUser(
										jsonObject.getInt("rank"),
										jsonObject.getString("name"),
										jsonObject.getInt("contribution")
									));
							}
							buildContribution();

							progressDialog.dismiss();
						}
						else {
							progressDialog.dismiss();

							// Showing a dialog on a closing activity is skipped, so only a live
							// screen gets the alert.
							if (!isFinishing()) {
								new AlertDialog.Builder(OfferWallContributionActivity.this)
								.setMessage(Language.show(R.string.alert_message_connection_error))
								.setTitle(Language.show(R.string.alert_title_error))
								.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
								.setCancelable(false)
								.show();
							}
						}
					} catch (JSONException e) {
						progressDialog.dismiss();

						if (!isFinishing()) {
							new AlertDialog.Builder(OfferWallContributionActivity.this)
							.setMessage(Language.show(R.string.alert_message_connection_error))
							.setTitle(Language.show(R.string.alert_title_error))
							.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
							.setCancelable(false)
							.show();
						}
					}
				}
			});
		}
	}

	/**
	 * Renders the fetched fields into the layout and reattaches every click listener. Each call
	 * replaces the previous listeners and timer, so it is safe to run after every refetch.
	 */
	private void buildContribution() {

		// Cancelled first, so a refetch does not leave two timers writing the same label.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		TextView todayInfoText = (TextView) findViewById(R.id.OfferWallContributionMyInfoToday);
		TextView yesterdayInfoText = (TextView) findViewById(R.id.OfferWallContributionMyInfoYesterday);
		TextView redeemButton = (TextView) findViewById(R.id.OfferWallContributionSignButton);
		TextView descriptionText = (TextView) findViewById(R.id.OfferWallContributionDescription);
		TextView prizeText = (TextView) findViewById(R.id.OfferWallContributionPrizeText);
		ImageView prizeExplainIcon = (ImageView) findViewById(R.id.OfferWallContributionPrizeExplainIcon);
		TextView leaderboardText = (TextView) findViewById(R.id.OfferWallContributionMyInfoLeaderboardButton);
		TextView supportUsText = (TextView) findViewById(R.id.OfferWallContributionSupportButton);

		// For example, contribution 12 with rank 0 passes {"12", "--"}, and rank 3 passes {"12",
		// "3"}.
		todayInfoText.setText(Language.show(
				R.string.offer_contribution_today_info,
				new String[] { String.valueOf(todayContribution), todayRank > 0 ? String.valueOf(todayRank) : "--"}
			));

		yesterdayInfoText.setText(Language.show(
				R.string.offer_contribution_yesterday_info,
				new String[] { String.valueOf(yesterdayContribution), yesterdayRank > 0 ? String.valueOf(yesterdayRank) : "--" }
			));

		descriptionText.setText(Language.show(
				R.string.offer_contribution_description
			));

		prizeText.setText(Language.show(
				R.string.offer_contribution_prize_text,
				new String[] { String.valueOf(prize), LSDevSDK.getUnit() }
			));

		if (canRedeem) {
			redeemButton.setText(Language.show(R.string.offer_contribution_redeem_button_sign));
			redeemButton.setBackgroundColor(0xFF11BA00);
		}
		else {
			redeemButton.setText(Language.show(R.string.offer_contribution_redeem_button_signed));
			redeemButton.setBackgroundColor(0xFFAAAAAA);
		}
		// Shown only once a reply has filled canRedeem.
		redeemButton.setVisibility(View.VISIBLE);

		prizeExplainIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each amount is LSDevSDK.prizeRatio / 3.125 scaled by 100, 50, 10, 5, 2 and 1,
				// with the fraction dropped; a ratio of 6.25 gives 200, 100, 20, 10, 4 and 2. The
				// ratio is read when the icon is tapped.
				new AlertDialog.Builder(OfferWallContributionActivity.this)
				.setMessage(Language.show(
					R.string.alert_message_offer_contribution_today_bonus_explain,
					new String[] {
						String.valueOf((int)Math.floor((LSDevSDK.prizeRatio / 3.125) * 100)),
						String.valueOf((int)Math.floor((LSDevSDK.prizeRatio / 3.125) * 50)),
						String.valueOf((int)Math.floor((LSDevSDK.prizeRatio / 3.125) * 10)),
						String.valueOf((int)Math.floor((LSDevSDK.prizeRatio / 3.125) * 5)),
						String.valueOf((int)Math.floor((LSDevSDK.prizeRatio / 3.125) * 2)),
						String.valueOf((int)Math.floor((LSDevSDK.prizeRatio / 3.125) * 1)),
						LSDevSDK.getUnit()
					}
				))
				.setTitle(Language.show(R.string.alert_title_tips))
				.setPositiveButton(Language.show(R.string.btn_confirm), null)
				.show();
			}
		});

		leaderboardText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OfferWallContributionActivity.this, OfferWallContributionLeaderboardActivity.class);
				// Sent as a serializable extra under the key "rankUser", which the leaderboard
				// screen reads back.
				intent.putExtra("rankUser", rankUser);
				startActivity(intent);
			}
		});

		supportUsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(OfferWallContributionActivity.this, OfferWallSupportUsActivity.class);
				startActivity(intent);
			}
		});

		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// canRedeem is read when tapped, so a refetch changes the outcome without
				// rebinding.
				if (!canRedeem) {
					new AlertDialog.Builder(OfferWallContributionActivity.this)
					.setMessage(Language.show(R.string.alert_message_offer_contribution_already_signed))
					.setTitle(Language.show(R.string.alert_title_tips))
					.setPositiveButton(Language.show(R.string.btn_confirm), null)
					.setCancelable(false)
					.show();
				}
				else {
					// Replaces the progressDialog field, so onDestroy and the error paths dismiss
					// this dialog.
					progressDialog = ProgressDialog.show(OfferWallContributionActivity.this, "",
							Language.show(R.string.dialog_message_loading), true, false);

					final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishOfferWallContribution();
						}
					};

					API api = new API();
					api.request("contribution_redeem", new JSONObject(), new APICallback() {
						@Override
						public void onFinished(Object... object) {
						    // Also clears the info-request flag, although this callback belongs to
						    // the redeem request.
						    isFetchingContribution = false;
							JSONObject json = (JSONObject)object[0];
							try {
								boolean result = json.getBoolean("result");
								json.getString("resultCode");

								JSONObject data = json.getJSONObject("data");
								if (result) {
									// This local prize is the amount just won. It shadows the
									// field that shows the daily prize.
									final int prize = data.getInt("prize");
									int signContribution = data.getInt("sign_contribution");

									int todayEndSecond = data.getInt("today_end_second");
									// Current time in seconds plus the server's seconds left in
									// the day. For example, 3600 puts the next sign time one hour
									// from now.
									int nextSignAvailableTime = Util.getCurrentTimeStamp() + todayEndSecond;

									// Save next sign time
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LSDevSDK.applicationContext);
									SharedPreferences.Editor editor = settings.edit();
									editor.putInt("nextSignAvailableTime", nextSignAvailableTime);
									// commit writes synchronously and returns after the value is
									// saved.
									editor.commit();

									// Send notification on next sign time
									Calendar cal = Calendar.getInstance();
									// Noon today, in the device's time zone.
									cal.set(Calendar.HOUR_OF_DAY, 12);
									cal.set(Calendar.MINUTE, 0);
									cal.set(Calendar.SECOND, 0);

									int nextNotificationTimestamp = (int)Math.floor(cal.getTimeInMillis() / 1000L);
									// Moves to noon tomorrow if today's noon has passed, then one
									// more day if that is still before the next sign time. At
									// 15:00 with today_end_second 32400 (next sign at midnight),
									// today's noon is past and tomorrow's noon is after midnight,
									// so the reminder falls 75600 seconds (21 hours) from now.
									if (nextNotificationTimestamp < Util.getCurrentTimeStamp()) {
										nextNotificationTimestamp += 86400;
									}
									if (nextNotificationTimestamp < nextSignAvailableTime) {
										nextNotificationTimestamp += 86400;
									}

									// Registered under the "contribution" key. The delay is given
									// in seconds counted from now, not as an absolute timestamp.
									NotificationController.addNotificationTask(
											"contribution",
											"icon",
											Util.getApplicationName(LSDevSDK.applicationContext),
											Language.show(R.string.notification_contribution_prize_ready),
											nextNotificationTimestamp - Util.getCurrentTimeStamp(),
											86400
									);

									// Add coin to user
									LSDevSDK.listener.onAddCoin(prize);

									// Confirming the success dialog fetches again, so canRedeem,
									// the ranks and the countdown reflect the redeem.
									if (!isFinishing()) {
										new AlertDialog.Builder(OfferWallContributionActivity.this)
										.setMessage(Language.show(
												R.string.alert_message_offer_contribution_redeem_success,
												new String[] { Integer.toString(prize), LSDevSDK.getUnit(), String.valueOf(signContribution) }
										))
										.setTitle(Language.show(R.string.alert_title_congratulations))
										.setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// fetchContribution creates dialogs and touches
												// views, so the call is posted to the UI thread.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														fetchContribution();
													}
												});
											}
										})
										.setCancelable(false)
										.show();
									}

									progressDialog.dismiss();
								}
								else {
									progressDialog.dismiss();

									if (!isFinishing()) {
										new AlertDialog.Builder(OfferWallContributionActivity.this)
										.setMessage(Language.show(R.string.alert_message_connection_error))
										.setTitle(Language.show(R.string.alert_title_error))
										.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
										.setCancelable(false)
										.show();
									}
								}
							} catch (Exception e) {
								// Exception is caught rather than only JSONException, so a throw
								// while saving, scheduling or crediting coins also ends in the
								// error alert.
								progressDialog.dismiss();

								if (!isFinishing()) {
									new AlertDialog.Builder(OfferWallContributionActivity.this)
									.setMessage(Language.show(R.string.alert_message_connection_error))
									.setTitle(Language.show(R.string.alert_title_error))
									.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
									.setCancelable(false)
									.show();
								}
							}
						}
					});
				}
			}
		});

		// Counts down dayTimeLeft seconds in one-second ticks, so 90 gives 90000 ms. Each tick
		// stores the whole seconds left, rounded up, and onFinish refetches for the new day.
		countDownTimer = new CountDownTimer(dayTimeLeft * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				dayTimeLeft = (int) Math.ceil(millisUntilFinished / 1000.0);
				updateTimeLeftTime();
			}

			@Override
			public void onFinish() {
				// Fetches again when the day ends. The new reply restarts the timer through
				// buildContribution.
				fetchContribution();
			}
		}.start();
		// Called once directly, so the label is set before the first tick.
		updateTimeLeftTime();
	}

	/**
	 * Formats dayTimeLeft as hours, minutes and seconds with localized unit words. Hours are left
	 * out under 3600 and minutes under 60, but seconds always print. For example, 3725 gives 1
	 * hour, 2 minutes, 5 seconds; 45 gives only 45 seconds; 3600 gives 1 hour, 0 seconds, because
	 * minutes are skipped.
	 */
	private void updateTimeLeftTime() {
		TextView timeLeftText = (TextView) findViewById(R.id.OfferWallContributionMyInfoTimeLeft);
		int timeLeft = dayTimeLeft;
		String timeLeftString = "";
		if (timeLeft >= 3600) {
			timeLeftString += String.valueOf((int)Math.floor(timeLeft / 3600)) + Language.show(R.string.unit_hour);
			timeLeft = timeLeft % 3600;
		}
		if (timeLeft >= 60) {
			timeLeftString += String.valueOf((int)Math.floor(timeLeft / 60)) + Language.show(R.string.unit_mintue);
			timeLeft = timeLeft % 60;
		}
		timeLeftString += String.valueOf(timeLeft) + Language.show(R.string.unit_second);

		timeLeftText.setText(Language.show(
			R.string.offer_contribution_time_left,
			new String[] { timeLeftString }
		));
	}

	@Override
	public void onResume() {
			super.onResume();
			// Fetches on every resume, including returns from the leaderboard or support screens.
			fetchContribution();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActivityDestroyed = true;

		// Closes a loading dialog still open as the activity goes away, and stops the timer so its
		// onFinish cannot start a fetch.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * Used by the error alerts. It clears the loading dialog and the timer before finishing, so no
	 * refetch fires while the screen closes.
	 */
	private void finishOfferWallContribution() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		finish();
	}

}
