/*
 * An offer to install an app, built from a server JSON entry. Its list text, colour and visibility
 * depend on its status and on whether the package is already installed on the device. A click
 * opens the offer's detail screen with its id.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadOffer extends Offer implements Serializable {
    protected int id = 0;
    protected String packageName = "";
    protected int timeLeft = 0;
    protected int completeCount = 0;
    protected String actionStep = "";
    /**
     * Reads the keys in order. A missing or mistyped key stops parsing and leaves the later fields
     * at their defaults, and offerValid is set to true only when every key was read.
     */
    public DownloadOffer(JSONObject json) {
        try {
            this.id = json.getInt("id");
            this.imageUrl = json.getString("logo_url");
            this.title = json.getString("name");
            this.subTitle1 = json.getString("short_description");
            this.subTitle2 = "";
            this.actionStep = json.getString("action_step");
            this.description = json.getString("description");
            this.prize = json.getInt("prize");
            this.status = json.getString("status");
            this.type = json.getString("type");
            // Only the exact string "true" marks the offer as highlighted.
            this.highlight = (json.getString("is_highlight").compareTo("true") == 0) ? true : false;
            this.packageName = json.getString("package_id");
            this.timeLeft = json.getInt("time_left");
            this.completeCount = json.getInt("complete_count");
            this.offerValid = true;
        } catch (JSONException e) {}
    }

    public void onClickInList(Activity activity) {
        Intent intent = new Intent(activity, OfferWallDownloadOfferActivity.class);
        // The detail activity receives the offer id under the wall_id extra.
        intent.putExtra("wall_id", this.getId());
        activity.startActivity(intent);
    }

    // only deal with the status that needed when display in list
    public String getStatusText(final Activity activity) {
        // Statuses other than accept and available keep the superclass text.
        String s = super.getStatusText(activity);
        // An accepted offer reads Redeem once the app is installed and Install before that.
        if (getStatus().compareTo("accept") == 0) {
            if (Util.isAppInstalled(activity, getPackageName())) {
                s = Language.show(R.string.btn_redeem);
            } else {
                s = Language.show(R.string.btn_install);
            }
        } else if (getStatus().compareTo("available") == 0) {
            s = Language.show(R.string.btn_do);
        }
        return s;
    }

    // only deal with the status that needed when display in list
    public int getStatusBackgroundColor(Activity activity) {
        int color = super.getStatusBackgroundColor(activity);
        if (getStatus().compareTo("accept") == 0) {
            if (Util.isAppInstalled(activity, getPackageName())) {
                // Colours are ARGB with full alpha.
                color = 0xff49b3d8; // light blue
            }
            else {
                color = 0xff11ba00; // green
            }
        } else if (getStatus().compareTo("available") == 0) {
            color = 0xff11ba00; // green
        }
        return color;
    }

    /**
     * Ignores the subTitle2 field and formats the completion count into a localised string.
     */
    public String getSubTitle2() {
        return Language.show(R.string.offer_download_subtitle, new String[] {Integer.toString(getCompleteCount())});
    }

    /**
     * Valid accepted offers always show; available ones show only while the app is not installed.
     * Example: status available with the package installed returns false.
     */
    public boolean canShowInList(Activity activity) {
        // status available but already install, can not show in list
        return  (offerValid && ((status.compareTo("accept") == 0) || (status.compareTo("available") == 0 && Util.isAppInstalled(activity, packageName) == false))) ? true : false;
    }
    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public String getActionStep() {
        return actionStep;
    }

    public String getDescription() {
        return description;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }
    /**
     * Static, so one value serves every instance; getTypeName resolves it on each call.
     */
    protected static int typeNameResouce = R.string.offer_download_type;
    public static String getTypeName() {
        return Language.show(typeNameResouce);
    }
    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }
    public void setActionStep(String actionStep) {
        this.actionStep = actionStep;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setId(int id) {
        this.id = id;
    }
}
