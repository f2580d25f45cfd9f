/*
 * Result callback: a response string on success, otherwise an error code and message.
 */
package com.bribeno.rc;

public interface ZrcCallback {
    void onSuccess(String res);

    void onFailed(int errorCode, String msg);
}
