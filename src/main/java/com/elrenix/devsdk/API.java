/*
 * Sends named actions to the SDK server and checks the replies. apiPreProcess bundles the caller's
 * JSON with identity fields read from LSDevSDK and adds an MD5 hash of the sorted values plus
 * LSDevSDK.secret. request posts that map through Request, either blocking or with a callback.
 * apiPostProcess turns a raw reply into an object that always holds result, resultCode and data,
 * and re-checks the hash on successful replies. The same hash routine covers both requests and
 * replies.
 */
package com.elrenix.devsdk;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class API {
    /**
     * The SDK server's address. The host and the tests point it at a server of their own.
     */
    public static String url = "https://api.gamesdk.example/devsdk/v8/";

    /**
     * Returns the lowercase hex MD5 of the string's UTF-8 bytes, 32 characters, or an empty string
     * if the digest or the encoding cannot be obtained.
     */
    private static String md5(String string) {
        byte[] bytes;
        String s="";
        try {
            bytes = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (Exception e) {
            return s;
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            if ((b & 0xFF) < 0x10) {
                hex.append('0');
                hex.append(Integer.toHexString(b & 0xFF));
            }
            else {
                hex.append(Integer.toHexString(b & 0xFF)); 
            }
        s=hex.toString();
        return s;
    }

    /**
     * Joins the values (not the keys) with "|" in ascending key order, treating null as empty,
     * appends the secret and returns its MD5. Example: {uid:"u1", action:"a"} sorts to action, uid
     * and hashes "a|u1" followed by the secret.
     */
    private static String hash(Map<String, String> parameters) {
        // TreeSet orders keys by case-sensitive String order, so the result does not depend on
        // HashMap iteration order.
        SortedSet<String> keys = new TreeSet<String>(parameters.keySet());
        String str = "";
        Boolean isFirst = true;
        for (String key : keys) {
            String value = parameters.get(key);
            if (isFirst) {
                isFirst = false;
            } else {
                str += "|";
            }
            str += (value == null) ? "" : value;
        }
        str += LSDevSDK.secret;
        return md5(str);
    }

    /**
     * Builds the request parameters from the caller's JSON and the SDK's shared state, reading
     * appKey, uid, lang, deviceId, appVersionCode and rootActivity from LSDevSDK at call time;
     * null values stay null in the map and count as empty in the hash.
     */
    private static Map<String, String> apiPreProcess(String api, JSONObject jsonParameters) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("action", api);
        parameters.put("appKey", LSDevSDK.appKey);
        parameters.put("data", jsonParameters.toString());
        parameters.put("uid", LSDevSDK.uid);
        parameters.put("lang", LSDevSDK.lang);
        parameters.put("deviceId", LSDevSDK.deviceId);
        parameters.put("advertisingId", LSDevSDK.advertisingId == null ? "" : LSDevSDK.advertisingId);
        parameters.put("uuid", Util.getAndroidID(LSDevSDK.rootActivity) == null ? "" : Util.getAndroidID(LSDevSDK.rootActivity));
        parameters.put("appVersionCode", LSDevSDK.appVersionCode);
        // Must run last: the hash covers every entry put above and is not part of its own input.
        parameters.put("hash", hash(parameters));
        return parameters;
    }

    /**
     * Normalises a raw reply. request_1 means an empty reply, request_2 a successful reply whose
     * hash does not match, request_3 a parse failure or missing field (a null reply also lands
     * here, since equals throws). Each of these carries an empty data object.
     */
    protected static JSONObject apiPostProcess(String str) {
        JSONObject returnJSON = new JSONObject();
        try {
            if (str.equals("")) {
                returnJSON.put("result", false);
                returnJSON.put("resultCode", "request_1");
                returnJSON.put("data", new JSONObject());
            } else {
                JSONObject outputJSON = new JSONObject(str);
                Map<String, String> outputParameters = new HashMap<String, String>();
                // The hash is recomputed over the reply's raw strings for result, resultCode and
                // data, which sort as data|result|resultCode before the secret is appended.
                outputParameters.put("result", outputJSON.getString("result"));
                outputParameters.put("resultCode", outputJSON.getString("resultCode"));
                outputParameters.put("data", outputJSON.getString("data"));
                String dataString = outputJSON.getString("data");
                // Only the exact string "true" counts as success.
                boolean result = (outputJSON.getString("result").compareTo("true") == 0);
                returnJSON.put("result", result);
                returnJSON.put("resultCode", outputJSON.getString("resultCode"));
                // An empty JSON array in data becomes an empty object so callers can always read
                // data as an object.
                if (dataString.compareTo("[]") == 0) {
                    returnJSON.put("data", new JSONObject());
                } else {
                    returnJSON.put("data", new JSONObject(dataString));
                }
                // Only successful replies are verified; a failed reply is returned as parsed.
                if (result == true) {
                    String hash = outputJSON.getString("hash");
                    outputJSON.remove("hash");
                    if (hash(outputParameters).compareTo(hash) !=0) {
                        returnJSON.put("result", false);
                        returnJSON.put("resultCode", "request_2");
                        returnJSON.put("data", new JSONObject());
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            try{
                returnJSON.put("result", false);
                returnJSON.put("resultCode", "request_3");
                returnJSON.put("data", new JSONObject());
            }
            catch (JSONException e2){}
        }
        return returnJSON;
    }

    /**
     * Blocking variant: posts on the calling thread and returns the normalised reply.
     */
    public JSONObject request(String api, JSONObject jsonParameters) {
        Map<String, String> parameters = apiPreProcess(api, jsonParameters);
        String str = new Request().post(url, parameters);
        return apiPostProcess(str);
    }

    /**
     * Non-blocking variant: returns at once, and the reply reaches the caller's callback through a
     * RequestCallback wrapper.
     */
    public void request(final String api, final JSONObject jsonParameters, final Callback callback) {
        Map<String, String> parameters = apiPreProcess(api, jsonParameters);
        new Request().post(url, parameters, new RequestCallback(callback));
    }
}
