/*
 * Loads the "game_platform" bundle once and exposes its entries as constants, each read through
 * the BaseSetting helpers when the class is first initialized. String entries default to "" when
 * absent. If the bundle cannot be found, ResourceBundle.getBundle throws MissingResourceException
 * and class initialization fails.
 */
package jp.melvoza.game.android.ahg.setting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

public class GamePlatformSetting extends BaseSetting {

    /**
     * Declared before the constants because static fields are initialized in textual order; below
     * them, the helpers would receive null.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("game_platform");

    public static final String URL_BUY_COIN = getString("URL_BUY_COIN", resourceBundle);

    public static final String GAME_NATIVE_API_URL = getString("GAME_NATIVE_API_URL", resourceBundle);

    public static final String VERSION_CHECK_PATH = getString("VERSION_CHECK_PATH", resourceBundle);

    public static final String GAME_COMMON_API_USER_SESSION_API_URL = getString("GAME_COMMON_API_USER_SESSION_API_URL",
        resourceBundle);

    public static final String USERAGENT_CONSTANT = getString("USERAGENT_CONSTANT", resourceBundle);

    public static final List<String> LOGIN_DOMAIN_LIST = getList("LOGIN_DOMAIN_LIST", resourceBundle);

    public static final List<String> FOOTER_LINK_DISABLE_LIST = getList("FOOTER_LINK_DISABLE_LIST", resourceBundle);

    public static final List<String> DEKA_BUY_COIN_URL_LIST = getList("DEKA_BUY_COIN_URL_LIST", resourceBundle);

    public static final String PARAM_NAME_FRM_ID = getString("PARAM_NAME_FRM_ID", resourceBundle);

    public static final String RULES_URL = getString("RULES_URL", resourceBundle);

    /**
     * Space-separated key:value pairs, kept in the order they appear in the bundle.
     */
    public static final LinkedHashMap<String, String> URL_SCHEMA_MAP = getMap("URL_SCHEMA_MAP", resourceBundle);

    public static final String GP_NOTI_API_URL = getString("GP_NOTI_API_URL", resourceBundle);

    /**
     * Read from the key FUNC_RESTRICTION_PATH, which differs from the field name;
     * BLACKLIST_URL_PATH likewise reads the key BLACKLIST_PATH.
     */
    public static final String FUNC_RESTRICTION_URL_PATH = getString("FUNC_RESTRICTION_PATH", resourceBundle);

    public static final String BLACKLIST_URL_PATH = getString("BLACKLIST_PATH", resourceBundle);

    public static final String PURCHASE_ENVIRONMENT = getString("PURCHASE_ENVIRONMENT", resourceBundle);

}
