/*
 * Loads the "game" bundle once and exposes its entries as constants, resolved through the
 * BaseSetting helpers when the class is initialized. Strings default to "", and booleans with no
 * explicit default are false. Numeric entries fall back to the defaults passed here when they are
 * missing or cannot be parsed. Some flags are boxed Boolean and others primitive boolean, but all
 * of them come from the same primitive reader.
 */
package jp.melvoza.game.android.ahg.setting;

import java.util.List;
import java.util.ResourceBundle;

public class GameSetting extends BaseSetting {

    /**
     * Must stay above the constants, since static initializers run from top to bottom.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("game");

    public static final String GAME_DOMAIN = getString("GAME_DOMAIN", resourceBundle);

    public static final String URL_HOME = getString("URL_HOME", resourceBundle);

    public static final String AUTH_DOMAIN = getString("AUTH_DOMAIN", resourceBundle);

    public static final String BASICAUTH_USERNAME = getString("BASICAUTH_USERNAME", resourceBundle);

    public static final String BASICAUTH_PASS = getString("BASICAUTH_PASS", resourceBundle);

    public static final String GAME_CODE = getString("GAME_CODE", resourceBundle);

    public static final String COOKIE_NAME_SESSION = getString("COOKIE_NAME_SESSION", resourceBundle);

    public static final String BUNDLE_ID = getString("BUNDLE_ID", resourceBundle);

    public static final Boolean HEADER_TRANSPARENT = getBoolean("HEADER_TRANSPARENT", resourceBundle, false);

    public static final Boolean FOOTER_TRANSPARENT = getBoolean("FOOTER_TRANSPARENT", resourceBundle, false);

    /**
     * Read from this bundle, separately from the key of the same name in GamePlatformSetting.
     */
    public static final List<String> FOOTER_LINK_DISABLE_LIST = getList("FOOTER_LINK_DISABLE_LIST", resourceBundle);

    public static final boolean BUTTON_TEXT = getBoolean("BUTTON_TEXT", resourceBundle);

    public static final boolean DISABLE_EASY_LOGIN = getBoolean("DISABLE_EASY_LOGIN", resourceBundle);

    /**
     * Split on commas rather than spaces, so an entry may hold spaces: "Model A, Model B" gives
     * [Model A, Model B].
     */
    public static final List<String> DISABLE_HWA_BUILD_MODEL_LIST = getListSplitCamma("DISABLE_HWA_BUILD_MODEL_LIST",
        resourceBundle);

    public static final String GP_NOTI_GAME_CODE = getString("GP_NOTI_GAME_CODE", resourceBundle);

    public static final String GP_NOTI_GAME_KEY = getString("GP_NOTI_GAME_KEY", resourceBundle);

    public static final String GP_NOTI_GAME_SECRET = getString("GP_NOTI_GAME_SECRET", resourceBundle);

    public static final String GOOGLE_SENDER_ID = getString("GOOGLE_SENDER_ID", resourceBundle);

    public static final String BOOT_STRAP_URL = getString("BOOT_STRAP_URL", resourceBundle);

    public static final String TUTORIAL_FINISH_URL = getString("TUTORIAL_FINISH_URL", resourceBundle);

    public static final String AGP_WINDOW_URL = getString("AGP_WINDOW_URL", resourceBundle);

    public static final String INCENTIVE_WALL_URL = getString("INCENTIVE_WALL_URL", resourceBundle);

    /**
     * Read as a space-separated list, independently of CAMP_TRACKING_NUMBERS.
     */
    public static final List<String> CAMP_TRACKING_URL = getList("CAMP_TRACKING_URL", resourceBundle);

    public static final List<String> CAMP_TRACKING_NUMBERS = getList("CAMP_TRACKING_NUMBERS", resourceBundle);

    /**
     * Defaults to true, unlike the other flags, so the dialog stays enabled when the key is
     * absent.
     */
    public static final boolean ENABLE_REVIEW_DIALOG = getBoolean("ENABLE_REVIEW_DIALOG", resourceBundle, true);

    /**
     * 10 when the key is missing or is not a whole number, such as "ten";
     * SHOW_OPTIONAL_DIALOG_COUNT follows the same rule.
     */
    public static final int BOOT_TRIGGER_COUNT = getInt("BOOT_TRIGGER_COUNT", resourceBundle, 10);

    public static final Boolean USE_GUEST_PLAY = getBoolean("USE_GUEST_PLAY", resourceBundle);

    public static final int SHOW_OPTIONAL_DIALOG_COUNT = getInt("SHOW_OPTIONAL_DIALOG_COUNT", resourceBundle, 10);

    public static final Boolean USE_GOOGLE_ANALYTICS = getBoolean("USE_GOOGLE_ANALYTICS", resourceBundle, false);

    public static final String FOX_START_UP_CONVERSION_URL = getString("FOX_START_UP_CONVERSION_URL", resourceBundle);

    /**
     * Defaults to 0, which is also the value when the text does not parse.
     */
    public static final int FORCE_GC_INTERVAL_SECOND = getInt("FORCE_GC_INTERVAL_SECOND", resourceBundle, 0);

    public static final String URL_COIN_LIST = getString("URL_COIN_LIST", resourceBundle);

    public static final String URL_COIN_BALANCE = getString("URL_COIN_BALANCE", resourceBundle);

    public static final String RSA_PUBLIC_KEY = getString("RSA_PUBLIC_KEY", resourceBundle);

}
