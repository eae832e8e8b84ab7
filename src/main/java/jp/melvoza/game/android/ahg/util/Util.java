/*
 * Collects static helpers for the game: building and parsing URL query parameters, a reflective
 * dump of an object's getters, tag searches through a view tree, layout inflation, reading asset
 * text, a hardware-acceleration check and cached screen sizes. The URL helpers work as a pair:
 * addParamToUrl appends encoded name=value pairs, and getParamFromUrl finds a value by name using
 * PAT_GET_URL. The only shared state is the compiled pattern and the two cached screen sizes,
 * which are filled on first use.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solvoria.android.sdk.common.Solvoria;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.game.android.ahg.setting.GameSetting;

/**
 * ゲーム全体の汎用ユーティリティクラスです
 *
 */
public class Util {
    /**
     * Group 1 captures one name=value piece whose parts contain none of = ? & #, optionally
     * preceded by ?, # or & and followed by & or #; getParamFromUrl splits each capture on =.
     */
    private static final Pattern PAT_GET_URL =  Pattern.compile("[\\?#&]?([^=\\?&#]*=[^=\\?&#]*)[\\&#]?");
    /**
     * Mutable holder for one int, one float and one double, all zero by default.
     */
    public static class NumberContainer {
        public int intValue = 0;
        public float floatValue = 0;
        public double doubleValue = 0;
        public NumberContainer() {
		}

        public NumberContainer(final int iVal, final float fVal, final double dVal) {
            intValue = iVal;
            floatValue = fVal;
            doubleValue = dVal;
        }
	}

    /**
     * マーケットの詳細ページのURLを取得します
     * @param pkgId String Androidパッケージ名
     * @return String マーケットの詳細ページURL
     */
    public static String getMarketUrl(final String pkgId) {
        return getMarketUrl(pkgId, null);
    }

    /**
     * マーケットの詳細ページのURLを取得します
     * @param pkgId String Androidパッケージ名
     * @param refVal String Referrer情報
     * @return String マーケットの詳細ページURL
     */
    public static String getMarketUrl(final String pkgId, final String refVal) {
        String url = "market://details";
        url = Util.addParamToUrl(url, "id", pkgId);
        if (!TextUtils.isEmpty(refVal)) {
            url = Util.addParamToUrl(url, "referrer", refVal);
        }
        return url;
    }

	/**
	 * URLにエンコードしたパラメータを追加します
     * @param url String 対象URL
     * @param param String パラメータ名
     * @param value String パラメータ値
     * @return String パラメータ追加後のURL
	 */
	private static final String ENCODE="UTF-8";
	public static String addParamToUrl(final String url, final String param, final String value) {
        String ret = url;
        // Uses ? for the first parameter, and & once the URL already contains a ?.
        ret += (ret.indexOf("?") < 0) ? "?" : "&";
        ret += param + "=";
        try {
           // Only the value is URL-encoded, in UTF-8, so a space becomes + and & or = become
           // percent escapes; the parameter name is appended as is.
           ret += URLEncoder.encode(value, ENCODE);
        } catch (UnsupportedEncodingException e) {
           ret+=value;
        }
        return ret;
	}
	
	/**
	 * Returns the first value whose name equals param, still encoded, or an empty string when
	 * nothing matches.
	 */
	public static String getParamFromUrl(final String url,final String param) {
	    String value = "";
        final Matcher mat = PAT_GET_URL.matcher(url);
        // Example: for a?id=abc&ref=x and param id, the first capture is id=abc, which splits into
        // id and abc, so abc is returned.
        while (mat.find()) {
            final String[] keyVal = mat.group(1).split("=");
            // A piece such as name= splits into a single element and is skipped, so an empty value
            // also yields the empty string.
            if (keyVal.length < 2) continue;
            final String key = keyVal[0];
            if (param.equals(key)) {
                value = keyVal[1];
                if (TextUtils.isEmpty(value)) {
                    value = "";
                }
                break;
            }
        }
        return value;
	}

	/**
	 * オブジェクトのメンバの値を取得する為に、get*()メソッドを繰り返しコールします
     * @param obj Object 対象となるオブジェクト
     * @return String 最終的なメンバ名と値のセットとなる文字列です
	 */
    public static String toString(final Object obj) {
        // Only methods declared on the object's own class are read, not inherited ones, and their
        // order follows getDeclaredMethods, which is not fixed.
        String ret;
        if (obj == null) {
            ret = "null";
        } else {
            ret = "";
            final List<Method> mets = new ArrayList<Method>(Arrays.asList(obj.getClass().getDeclaredMethods()));
            for (final Iterator<Method> itr = mets.iterator(); itr.hasNext();) {
                final Method met = itr.next();
                String metName = met.getName();
                // Accepts only methods with no parameters whose names start with get.
                if (metName.startsWith("get") && met.getParameterTypes().length <= 0) {
                    metName = metName.replace("get", "");
                    Object valueObj = null;
                    try {
                        // A getter that throws leaves valueObj null, so it is printed as null
                        // rather than ending the dump.
                        valueObj = met.invoke(obj);
                    } catch (final IllegalArgumentException |
                                   IllegalAccessException |
                                   InvocationTargetException e) {
                        //Nothing
                    }
                    if (valueObj == null) {
                        valueObj ="null";
                    } else if (valueObj instanceof String || 
                                valueObj instanceof Long || 
                                valueObj instanceof Integer || 
                                valueObj instanceof Boolean) {
                        // String, Long, Integer and Boolean values print as Name:value followed by
                        // a space.
                        ret += metName + ":" + valueObj.toString() + " ";
                        continue;
                    } else {
                        // Any other value is dumped recursively and wrapped in braces.
                        ret += metName + ":{" + toString(valueObj) +"} ";
                        continue;
                    }

                    ret += metName + ":" + valueObj.toString() + " ";
                }
            }
        }

        return ret;
    }

	/**
	 * 文字列の中に対象の文字が含まれているか否か
	 * @param str String
	 * @param list List　値に対する名称
	 */
	public static boolean isInclude(final String str, final List<String> list) {
        // A null str returns false, but list itself must not be null. The match is a substring
        // test, so a list entry found inside a longer string also counts.
        boolean ret = false;
        if (str != null) {
            for (final String target : list) {
                if (str.contains(target)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

	/**
	 * 指定されたTAGが付与されたViewを全て取得します
     * @param root ViewGroup 対象となるViewグループ
     * @param tag String 検索対象のViewのTAG
     * @return List<View> 検索結果のViewリスト
	 */
    public static List<View> findViewsWithTag(final ViewGroup root,final  String tag) {
        // Walks depth first: each child is checked before its own children, and the results keep
        // that order.
        final List<View> allViews = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = root.getChildAt(i);
            if (childView instanceof ViewGroup) {
                // Tags are cast to String, so the tree may hold only String or null tags, or this
                // cast throws ClassCastException.
                String cTag = (String) childView.getTag();
                if (cTag != null && cTag.equals(tag)) {
                    allViews.add(childView);
                }
                if (((ViewGroup) childView).getChildCount() > 0) {
                    allViews.addAll(findViewsWithTag((ViewGroup) childView,tag));
                }
            } else {
                String cTag = (String) childView.getTag();
                if (cTag != null && cTag.equals(tag)) {
                    allViews.add(childView);
                }
            }
        }
        return allViews;
    }

	/**
     * XMLレイアウトを汎用的に読み込みます
     * @param resId int XMLレイアウトリソースID
     * @param id int ViewField
     * @param context Context
     * @return View レイアウトを読み込んだ結果のView
     */
	public static View getViewInXML(final int resId ,final int id, final Context context) {
        // Inflates with no parent, so the layout's root view is returned directly and gets no
        // layout params from a parent.
        final View view = View.inflate(context, resId, null);
        view.setId(id);
        return view;
    }

    /**
     * jsonファイルをテキストで読み込みます
     * @param con Context
     * @param jsonFileName String 取得対象とするJsonファイル名
     * @return String 読み込み結果の文字列
     */
    public static final String getJsonString(final Context con, final String jsonFileName) {
        // Returns the empty string if the asset cannot be opened or read; the bytes are decoded
        // with the platform's default charset.
        String str = "";
        try {
            final InputStream is = con.getAssets().open(jsonFileName);
            final int size = is.available();
            final byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            str = new String(buffer);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return str;
    }
    
	/**
     * ハードウェアアクセラレータ有効判定
     * @return boolean 有効であればtrue,無効であればfalse
     */
    public static final boolean isHardwareAccelerated() {
        // An SDK_INT above 10 means API level 11 or later; a device whose model name contains any
        // entry of DISABLE_HWA_BUILD_MODEL_LIST also returns false.
        return (Build.VERSION.SDK_INT > 10 &&
                !isInclude(Build.MODEL,GameSetting.DISABLE_HWA_BUILD_MODEL_LIST));
    }

    /**
     * SolvoriaSDK内で使用しているUserAgentを取得
     * @return String UserAgent文字列
     */
    public static final String getUserAgent() {
        return Solvoria.getUserAgent();
    }

    /**
     * -1 marks a size as not yet measured. Each size is read once per process and then reused, so
     * later rotations are not seen. Width and height may also come from different orientations if
     * each is first read at a different time.
     */
    private static int appWidth = -1;
    private static int appHeight = -1;
    
    public static final int getAppWidth(final Context context){
        if (appWidth < 0) {
            final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            final Display disp = wm.getDefaultDisplay();
            appWidth = disp.getWidth();
        }
        return appWidth;
    }

    public static final int getAppHeight(final Context context){
        if (appHeight < 0) {
            final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            final Display disp = wm.getDefaultDisplay();
            appHeight = disp.getHeight();
        }
        return appHeight;
    }
}
