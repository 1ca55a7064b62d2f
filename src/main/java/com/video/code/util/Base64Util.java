package com.video.code.util;

import java.util.Base64;

public class Base64Util {

    /** Base64 without line breaks, so the text fits in one query parameter. */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
