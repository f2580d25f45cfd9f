/*
 * Redeems an exchange code with a remote endpoint on behalf of the device. init builds a uid from
 * the device's telephony id and Android ID, then marks the agent ready. query checks readiness and
 * the code, then starts a QueryTask on a new thread. The task posts uid and code as a form, parses
 * the JSON reply and reports to a ZrcCallback, either a Java one or UnityCallback, which forwards
 * to a named Unity object. The static zrcUid and hasInit are shared, so query before init fails
 * with ERROR_NOT_INIT.
 */
package com.bribeno.rc;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bribeno.rc.util.IOUtils;
import com.bribeno.rc.util.Logger;
import com.bribeno.rc.util.MD5;
import com.bribeno.rc.util.NetUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ZrcAgent {
    public static final int ERROR_CODE_INVALID = 1;
    public static final int ERROR_HTTP_ERROR = 2;
    public static final int ERROR_NOT_INIT = 3;
    public static final  int ERROR_UNKNOWN = 4;
	/**
	 * Stays null if init fails; string concatenation then posts the text "null" as the uid.
	 */
	private static String zrcUid = null;
	private static boolean hasInit = false;
	private static String ZRC_URL = "http://api.example:7800/exchangeCode/useExchangeCode";
	

    public static boolean isDebug = true;

    // Read by QueryTask when it sends a code.
    static String getZrcUid() {
        return zrcUid;
    }

    static String getZrcUrl() {
        return ZRC_URL;
    }

	/**
	 * Any exception is logged and leaves zrcUid unchanged, but the finally block still sets
	 * hasInit, so later queries go ahead.
	 */
	public static void init(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null IMEI or Android ID joins as the text "null", for example "null" followed by
            // the Android ID.
            String key =imei+androidid;
			// The result of MD5.getMessageDigest over the joined ids becomes the uid sent with
			// every query.
			zrcUid = MD5.getMessageDigest(key);
		} catch (Exception e) {
			Logger.w("init opt break");
        } finally {
            hasInit = true;
        }
	}

    public static void main(String[] args) {
        // A plain JVM has no Context: init counts as done without a uid, as a failed init leaves it.
        hasInit = true;
        for (final String code : args) {
            query(code, new ZrcCallback() {
                public void onSuccess(String res) {
                    System.out.println(code + ": " + res);
                }

                public void onFailed(int errorCode, String msg) {
                    System.out.println(code + ": error " + errorCode + " " + msg);
                }
            });
        }
    }

	/**
	 * Early failures call back at once on the caller's thread. Success and later failures arrive
	 * on the new thread, one thread per call.
	 */
	public static void query(String keyCode,ZrcCallback cb){
        if (!hasInit) {
            cb.onFailed(ERROR_NOT_INIT, "not init");
            return;
        }
        if (IOUtils.isEmpty(keyCode)) {
            cb.onFailed(ERROR_CODE_INVALID, "code is empty");
            return;
        }
        new Thread(new QueryTask(cb, keyCode)).start();
	}
	
	public static void query(String keyCode,final String objectName,final String onSuccessMethodName,final String onFailedMethodName){
        query(keyCode, new UnityCallback(objectName, onSuccessMethodName, onFailedMethodName));
	}

    private static final class UnityCallback implements ZrcCallback {
        final String objectName;
        final String onSuccessMethodName;
        final String onFailedMethodName;

        UnityCallback(String objectName, String onSuccessMethodName, String onFailedMethodName) {
            this.objectName = objectName;
            this.onSuccessMethodName = onSuccessMethodName;
            this.onFailedMethodName = onFailedMethodName;
        }

        public void onSuccess(String res) {
            // Unity's UnitySendMessage calls the named method on the named game object with one
            // string argument.
            UnityPlayer.UnitySendMessage(objectName, onSuccessMethodName, res);
        }

        public void onFailed(int errorCode, String msg) {
            // Joins the code and text into one string, for example "2:http error".
            UnityPlayer.UnitySendMessage(objectName, onFailedMethodName, errorCode + ":" + msg);
        }
    }

    private static final class QueryTask implements Runnable {
        final ZrcCallback callback;
        final String code;

        QueryTask(ZrcCallback callback, String code) {
            this.callback = callback;
            this.code = code;
        }

        /**
         * An empty body maps to ERROR_HTTP_ERROR. A JSON "code" of 0 passes "data" to onSuccess,
         * and any other code passes "msg" (empty if absent) as ERROR_CODE_INVALID. Bad JSON, a
         * missing "code" or "data", or an encoding error ends in the catch block.
         */
        public void run() {
            try {
                Map<String, String> heads = new HashMap<String, String>();
                heads.put("Content-Type", "application/x-www-form-urlencoded");
                String res = NetUtils.post(getZrcUrl(), heads,
                        "uid=" + getZrcUid() + "&code=" + URLEncoder.encode(code, "UTF-8"));
                if (IOUtils.isEmpty(res)) {
                    callback.onFailed(ERROR_HTTP_ERROR, "http error");
                    return;
                }
                JSONObject json = new JSONObject(res);
                if (json.getInt("code") == 0) {
                    callback.onSuccess(json.getString("data"));
                } else {
                    callback.onFailed(ERROR_CODE_INVALID, json.optString("msg"));
                }
            } catch (Exception e) {
                callback.onFailed(ERROR_UNKNOWN, String.valueOf(e));
            }
        }
    }
}
