package com.bribeno.rc;

import org.roid.vmp.Vmp;

/**
 * Holds an object name and the method names for success and failure. Both callbacks pass this
 * instance along, so these fields are read from it.
 */
final class ZrcAgent$1 implements ZrcCallback {
    final String val$objectName;
    final String val$onSuccessMethodName;
    final String val$onFailedMethodName;

    ZrcAgent$1(String objectName, String onSuccessMethodName, String onFailedMethodName) {
        this.val$objectName = objectName;
        this.val$onSuccessMethodName = onSuccessMethodName;
        this.val$onFailedMethodName = onFailedMethodName;
    }

    public void onSuccess(String res) {
        Vmp.call1(35, new Object[]{this, res});
    }

    public void onFailed(int errorCode, String msg) {
        Vmp.call1(34, new Object[]{this, errorCode, msg});
    }
}
