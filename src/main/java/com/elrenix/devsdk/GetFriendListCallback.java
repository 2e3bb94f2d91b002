/*
 * Casts results[0] to a list of GoogleUser; the cast is unchecked, so wrong element types fail
 * only when elements are read.
 */
package com.elrenix.devsdk;

import java.util.ArrayList;

public abstract class GetFriendListCallback implements  Callback {
    public GetFriendListCallback() {
    }
    public abstract void onGetFriendList(ArrayList<GoogleUser> result);
    public void onFinished(Object... results) {
        ArrayList<GoogleUser> result = (ArrayList<GoogleUser>) results[0];
        this.onGetFriendList(result);
    }
}
