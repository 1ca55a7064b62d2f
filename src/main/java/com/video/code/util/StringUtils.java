package com.video.code.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Text between the first start and the next end after it; the rest when end is missing, ""
     * when start is missing.
     */
    public static String subString(String s, String start, String end) {
        String rest = subString(s, start);
        int i = rest.indexOf(end);
        return i < 0 ? rest : rest.substring(0, i);
    }

    /** Text after the first start, or "" when start is missing. */
    public static String subString(String s, String start) {
        int i = s.indexOf(start);
        return i < 0 ? "" : s.substring(i + start.length());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Percent-encodes (UTF-8) the Chinese characters of a url. */
    public static String regxChinese(String url) throws UnsupportedEncodingException {
        Matcher m = Pattern.compile("[\\u4e00-\\u9fa5]+").matcher(url);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, URLEncoder.encode(m.group(), "UTF-8"));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
