/*
 * Reads typed values from a ResourceBundle for the settings classes, which call these helpers from
 * their static field initializers. Every reader goes through getString, which trims the text and
 * returns a default when the key is absent. The number, boolean, list and map readers therefore
 * all see trimmed text, with "" for a missing key. The map reader builds on the space-separated
 * list reader.
 */
package jp.melvoza.game.android.ahg.setting;

import android.text.TextUtils;

import com.solvoria.android.sdk.common.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

abstract class BaseSetting {

    /**
     * A blank default is replaced by "", so a missing key yields "" instead of null or whitespace.
     */
    protected static final String getString(final String key, final ResourceBundle resourceBundle,
        String defaultValue) {
        if (StringUtil.isBlank(defaultValue)) {
            defaultValue = "";
        }

        String value;
        try {
            value = resourceBundle.getString(key);
            value = value.trim();
        } catch (final MissingResourceException e) {
            value = defaultValue;
        }

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    protected static final String getString(final String key, final ResourceBundle resourceBundle) {
        return getString(key, resourceBundle, "");
    }

    /**
     * Parsing ignores case, and only "true" counts as true: "TRUE" gives true, while "yes" or "1"
     * gives false. A missing or blank key uses the default, and a null default becomes "null",
     * which gives false.
     */
    protected static final boolean getBoolean(final String key, final ResourceBundle resourceBundle,
        final Boolean defaultValue) {
        String value = getString(key, resourceBundle);
        if (StringUtil.isBlank(value)) {
            value = String.valueOf(defaultValue);
        }
        return Boolean.parseBoolean(value);
    }

    protected static final boolean getBoolean(final String key, final ResourceBundle resourceBundle) {
        return getBoolean(key, resourceBundle, false);
    }

    /**
     * Any parse failure returns the default, including a missing key, which reads as "". So "" or
     * "12a" gives defaultValue, while " 12 " gives 12 because getString already trimmed it.
     */
    protected static final int getInt(final String key, final ResourceBundle resourceBundle, final int defaultValue) {
        final String value = getString(key, resourceBundle);
        int intValue;
        try {
            intValue = Integer.parseInt(value);
        } catch (final Exception e) {
            intValue = defaultValue;
        }
        return intValue;
    }

    protected static final int getInt(final String key, final ResourceBundle resourceBundle) {
        return getInt(key, resourceBundle, 0);
    }

    protected static final List<String> getList(final String key, final ResourceBundle resourceBundle) {
        final String text = getString(key, resourceBundle);
        final List<String> list = new ArrayList<>();

        // Each single space makes a split, so a run of spaces leaves empty pieces, and the check
        // below drops them: "a  b" gives [a, b].
        final String[] array = text.split(" ");
        for (String value : array) {
            value = value.trim();
            if (!TextUtils.isEmpty(value)) {
                list.add(value);
            }
        }

        return list;
    }

    protected static final List<String> getListSplitCamma(final String key, final ResourceBundle resourceBundle) {
        final String text = getString(key, resourceBundle);
        final List<String> list = new ArrayList<>();

        // "A, B,,C" gives [A, B, C]. Pieces are trimmed and empty ones dropped, so an entry may
        // keep spaces inside it.
        final String[] array = text.split(",");
        for (String value : array) {
            value = value.trim();
            if (!TextUtils.isEmpty(value)) {
                list.add(value);
            }
        }

        return list;
    }

    protected static final LinkedHashMap<String, String> getMap(final String key,
        final ResourceBundle resourceBundle) {
        final LinkedHashMap<String, String> map = new LinkedHashMap<>();
        final List<String> list = getList(key, resourceBundle);

        for (final String item : list) {
            // Each space-separated item is read as key:value, so "x:y" maps x to y, and text after
            // a second colon is not kept. A repeated key replaces the earlier value but keeps its
            // first position in the map's order.
            final String[] keyValue = item.split(":");
            map.put(keyValue[0], keyValue[1]);
        }

        return map;
    }

}
