package com.common.gmacs.utils;

import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern LOG_PATTERN = Pattern.compile("\\*#58#:viewlog:\\d+:\\d+");

    /** The hidden text that asks the SDK for its log (see MessageManager.showLog). */
    public static Pattern getLogPattern() {
        return LOG_PATTERN;
    }
}
