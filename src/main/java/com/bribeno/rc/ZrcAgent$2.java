package com.bribeno.rc;

import org.roid.vmp.Vmp;

/**
 * Runnable that carries a callback and a code. run() passes this instance, so both fields are read
 * from it.
 */
final class ZrcAgent$2 implements Runnable {
    final ZrcCallback val$callback;
    final String val$code;

    ZrcAgent$2(ZrcCallback callback, String code) {
        this.val$callback = callback;
        this.val$code = code;
    }

    public void run() {
        Vmp.call1(10, new Object[]{this});
    }
}
