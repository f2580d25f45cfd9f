package com.bribeno.rc;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bribeno.rc.util.Logger;
import com.bribeno.rc.util.MD5;

import org.roid.vmp.Vmp;

public class ZrcAgent {
    public static final int ERROR_CODE_INVALID = 1;
    public static final int ERROR_HTTP_ERROR = 2;
    public static final int ERROR_NOT_INIT = 3;
    public static final  int ERROR_UNKNOWN = 4;
	private static String zrcUid = null;
	private static boolean hasInit = false;
	private static String ZRC_URL = "http://api.example:7800/exchangeCode/useExchangeCode";
	

    public static boolean isDebug = true;

    // Synthetic accessors, called from the protected code by name.
    static String access$000() {
        return (String) Vmp.call1(4, new Object[0]);
    }

    static String access$100() {
        return (String) Vmp.call1(5, new Object[0]);
    }

	/**
	 * Sets zrcUid to the MD5 of the IMEI followed by the Android ID. Any exception is only logged
	 * and leaves zrcUid as it was. hasInit is set in finally, so init counts as done even when no
	 * uid was derived.
	 */
	public static void init(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Java string concatenation turns a null part into "null", so a missing IMEI or
            // Android ID still gives a key to hash.
            String key =imei+androidid;
			zrcUid = MD5.getMessageDigest(key);
		} catch (Exception e) {
			Logger.w("init opt break");
        } finally {
            hasInit = true;
        }
	}

    public static void main(String[] args) {
        Vmp.call1(7, new Object[]{args});
    }

	public static void query(String keyCode,ZrcCallback cb){
        Vmp.call1(8, new Object[]{keyCode, cb});
	}
	
	/**
	 * Overload that takes an object name and two method names in place of a ZrcCallback. The names
	 * are passed along unchanged.
	 */
	public static void query(String keyCode,final String objectName,final String onSuccessMethodName,final String onFailedMethodName){
        Vmp.call1(9, new Object[]{keyCode, objectName, onSuccessMethodName, onFailedMethodName});
	}
}
