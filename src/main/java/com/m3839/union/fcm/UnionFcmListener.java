package com.m3839.union.fcm;

/**
 * The game's listener for every result code of the SDK (100 login success, 2005 exit game, ...).
 */
public interface UnionFcmListener {
    /**
     * code picks the outcome; message is the text the SDK sends with it.
     */
    void onFcm(int code, String message);
}
