package com.sdk.app.common.util;

/**
 * Not a Base64 decoder. Its only caller, AuthorizeFragment, hides a constant behind decode(); the
 * SDK does not recover that constant for readers, so no working decoder is written here. decode()
 * hands the bytes back unchanged, and the value built from them is not the one the external app
 * expects.
 */
public class Base64Util {

    /**
     * Returns input unchanged; flags is ignored.
     */
    public static byte[] decode(byte[] input, int flags) {
        // The same array comes back, not a copy, so a change to the result changes the input.
        return input;
    }
}
