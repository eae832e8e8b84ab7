/*
 * Looks up one cookie's value by name in the WebView CookieManager's cookie string for a URL. It
 * returns "" when the name is empty, the URL has no cookies, or no cookie matches.
 */
package jp.melvoza.game.android.ahg.util;

import android.text.TextUtils;
import android.webkit.CookieManager;

public class CookieUtil {

    private CookieUtil() {

    }

    public static String getCookie(final String cookieName, final String url) {
        String ret = "";

        if (!TextUtils.isEmpty(cookieName)) {
            final CookieManager cookieManager = CookieManager.getInstance();
            final String cookieStr = cookieManager.getCookie(url);
            if (!TextUtils.isEmpty(cookieStr)) {
                // The string has the form "a=1; b=2". Names are trimmed and then compared exactly,
                // with case counting, and the first match wins.
                final String[] cookies = cookieStr.split(";");
                for (final String s : cookies) {
                    // Split at the first "=" only, so the value keeps any "=" of its own; a cookie
                    // with no "=" is skipped.
                    final String[] set = s.split("=", 2);
                    if ((set != null) && (set.length >= 2)) {
                        final String name = set[0].trim();
                        if (cookieName.equals(name)) {
                            // The value is trimmed as well, so "a= 1 " yields "1".
                            ret = set[1].trim();
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

}
