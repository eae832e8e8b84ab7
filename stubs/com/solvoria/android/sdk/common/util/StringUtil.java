// Stand-in for the Solvoria platform SDK's string helper (com.solvoria.android.sdk.common.util.StringUtil):
// blank checks handed on to commons-lang3.
package com.solvoria.android.sdk.common.util;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }

    public static boolean isNotBlank(String text) {
        return StringUtils.isNotBlank(text);
    }
}
