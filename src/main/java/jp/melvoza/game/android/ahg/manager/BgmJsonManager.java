/*
 * Loads menu BGM settings from the bgm.json asset once, at construction, and answers lookups
 * against its "data" array. Each entry has an "id" and an "item" object holding intro and main
 * raw-resource names, a loop flag, a URL matching mode with its patterns, and optional query
 * parameters. getIdFromUrl picks the entry whose patterns match a page URL, and the file-id
 * getters turn an entry's names into raw resource ids. bgmEnable, set from whether "data" is
 * non-empty, gates the lookups that check it.
 */
package jp.melvoza.game.android.ahg.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BgmJsonManager {
    /**
     * The parsed "data" array; it stays null when the file is missing, cannot be parsed or has no
     * such key.
     */
    private JSONArray bgmDict = null;
    private Boolean bgmEnable;
    /**
     * -1 marks a volume that is absent from the JSON.
     */
    private float defaultVolume = -1;
	private boolean isTakeOver = false;
	private boolean isKeepFile = true;
    private Context context;

    public BgmJsonManager(Context context) {
        this.context = context;
        initialize();
    }

    private void initialize() {
        String jsonStr = getBgmJsonString();

        // An empty string means the asset could not be read. A parse error is logged and leaves
        // any field not yet read at its default.
        if (!jsonStr.equals("")) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
            	if( obj.has("data") ){
            		bgmDict = obj.getJSONArray("data");	
            	}
            	if( obj.has("volume") ){
            		// The value goes through getString and then Float.parseFloat; for example
            		// "0.5" gives 0.5f.
            		defaultVolume = Float.parseFloat(obj.getString("volume"));
            	}
            	if( obj.has("takeover") ){
            		isTakeOver = obj.getBoolean("takeover");
            	}
            	if( obj.has("keepFile") ){
            		isKeepFile = obj.getBoolean("keepFile");
            	}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /*
         * JSONからデータを取得できなかったらメニューBGMは存在しないとする
         */
        setBgmEnable();
    }

	public boolean isBGMTakeOver(){
		return isTakeOver;
	}
	
	public boolean isBGMKeepFile(){
		return isKeepFile;
	}
	
	public int getDefaultId(){
		try {
			// Entries are looked up by id 0 through length-1, so the ids are assumed to run
			// contiguously from 0. The id of the first entry with "default" true is returned. An
			// entry without "default" throws JSONException, which ends the search with -1.
			for( int i = 0; i < bgmDict.length(); i++ ){
				JSONObject obj = getObjectFromId(i);
				boolean isDefault = obj.getBoolean("default");
				if( isDefault ){
					return obj.getInt("id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
    public String getBgmJsonString() {
        String str = "";

        try {
            InputStream is = context.getAssets().open("bgm.json");
            // The buffer is sized from available() and filled with one read, and the bytes are
            // decoded with the platform default charset.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            str = new String(buffer);
        } catch (IOException e) {
            // This also marks BGM as disabled; setBgmEnable would set it false anyway, since no
            // data gets parsed.
            bgmEnable = false;
            e.printStackTrace();
        }

        return str;
    }

    public Boolean getBgmEnable() {
        return this.bgmEnable;
    }

    /**
     * メニューBGM再生可能かを設定
     */
    private void setBgmEnable() {
        bgmEnable = (bgmDict != null && bgmDict.length() != 0);
    }

    /**
     * Linear scan for the entry whose "id" field equals the argument; it is not an index into the
     * array. Entries whose id cannot be read are skipped, and null is returned when none matches.
     */
    private JSONObject getObjectFromId(int id) {
        int count = 0;

        while (count < bgmDict.length()) {
            try {
                JSONObject jsonObject = bgmDict.getJSONObject(count);

                if (jsonObject.getInt("id") == id) {
                    return jsonObject;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            count++;
        }

        return null;
    }

    public int getIntroFileId(int id) throws JSONException {
        int fId = -1;
        JSONObject obj = getObjectFromId(id);
        String fName = obj.getJSONObject("item").getString("intro");

        if (!fName.equals("")) {
            // getIdentifier returns 0 when no raw resource has that name, so callers get -1 for an
            // empty name and 0 for an unknown one.
            fId = context.getResources().getIdentifier(fName, "raw", context.getPackageName());
        }

        return fId;
    }

    public int getMainFileId(int id) throws JSONException {
        int fId = -1;
        JSONObject obj = getObjectFromId(id);
        String fName = obj.getJSONObject("item").getString("main");

        if (!fName.equals("")) {
            fId = context.getResources().getIdentifier(fName, "raw", context.getPackageName());
        }

        return fId;
    }

    public boolean getLoop(int id) throws JSONException {
        JSONObject obj = getObjectFromId(id);
        return obj.getJSONObject("item").getBoolean("loop");
    }

    /**
     * URLからMenu BGMのIDを取得
     *
     * @param url URL
     * @return int
     */
    public int getIdFromUrl(String url) throws JSONException {
        // Returns -1 when BGM is disabled, the URL is empty or no entry matches. On a match the
        // result is the loop index, which is also the entry id passed to getObjectFromId.
        if(!bgmEnable || TextUtils.isEmpty(url)) {
            return -1;
        }
        int result = -1;

        String queryString = null;

        // URLからQueryStringを分離
        if(url.contains("?")) {
            // Everything after the first "?" is split off. Only "default" entries look at the
            // query; "suffix" entries compare the bare URL.
            queryString = url.substring(url.indexOf("?") + 1, url.length());
            url = url.substring(0, url.indexOf("?"));
            LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() URL = " + url);
            LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() QUERY = " + queryString);
        } else {
            LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() URL = " + url);
        }

        LOOP:
        for(int count = 0; count < bgmDict.length(); count++) {
            JSONObject obj       = getObjectFromId(count);
            String     urlType   = obj.getJSONObject("item").getString("url_type");
            JSONArray  urlParams = obj.getJSONObject("item").getJSONArray("urls");

            for(int idx = 0; idx < urlParams.length(); idx++) {
                // In "suffix" mode an entry matches when the URL without its query ends with the
                // pattern; for example, pattern "/top" matches ".../event/top".
                if( urlType.equals("suffix")) {
                    // 末尾の文字列一致判定
                    String suffix = urlParams.getString(idx);
                    if(!url.endsWith(suffix)) {
                        continue;
                    }
                    LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() PATTERN MATCH URL. urlType=suffix");

                } else {
                    // デフォルトの判定(BGM設置ページを指定し、末尾にクエリ指定が可能)
                    String param = GameSetting.GAME_DOMAIN + urlParams.getString(idx);

                    // A trailing slash on domain plus pattern is dropped, so the check below can
                    // require either a "/" or the end of the URL right after the match.
                    if( (param.substring(param.length()-1, param.length())).equals("/") ) {
                        // SLASH drop
                        param = param.substring(0, param.length() - 1);
                    }

                    // パスのページ内検索
                    int indexBegin = url.indexOf(param);
                    if( indexBegin == -1 ) {
                        continue;   // No Match
                    }

                    try {
                        // 一致箇所の直後の1文字を先読みする
                        String suffix = url.substring(indexBegin + param.length(), indexBegin + param.length() + 1);
                        if (!suffix.equals("/")) {
                            //Last One Character is NOT SLASH
                            continue;
                        }
                        // QueryString Match check
                        if (!matchQueryString(obj, queryString)) {
                            continue;
                        }
                        LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() PATTERN MATCH URL. urlType=default, lastString=SLASH");
                    } catch (IndexOutOfBoundsException ex) {
                        // The match ends exactly at the end of the URL, so only the query check
                        // remains.
                        if(!matchQueryString(obj, queryString)) {
                            continue;
                        }
                        LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() PATTERN MATCH URL. urlType=default, lastString=CHARACTER");
                    }
                }
                result = count;
                break;
            }

            if(result != -1) {
                // The search stops at the first matching entry, so the lowest matching id wins
                // when several match.
                break LOOP;
            }
        }

        LogUtil.d("AHG@ debug BgmJsonManager getIdFromUrl() Result id=" + result);

        return result;
    }

    /**
     * QueryStringチェック
     *
     * @param obj          オブジェクト
     * @param queryString  QueryString
     * @return boolean            true:一致
     */
    private boolean matchQueryString(JSONObject obj, String queryString) throws JSONException {
        // Query constraints are skipped, and the method returns true, when the entry has no
        // "queryParams", the URL has no query, or the list is empty.
        if(!obj.getJSONObject("item").has("queryParams")) {
            return true;
        }
        if(TextUtils.isEmpty(queryString)) {
            return true;
        }

        JSONArray param = obj.getJSONObject("item").getJSONArray("queryParams");
        if(param != null && param.length() != 0) {
            // Need QueryString Match
            for(int prmIdx = 0; prmIdx < param.length(); prmIdx++) {
                // This is a plain substring test on the raw query string, not on parsed pairs:
                // "mode=2" matches "a=1&mode=2" and also "mode=20".
                if(queryString.contains(param.getString(prmIdx))) {
                    LogUtil.d("AHG@ debug BgmJsonManager matchQueryString() PATTERN MATCH QUERY. "
                        + "queryString=" + queryString + ", queryParam=" + param.getString(prmIdx));
                    return true;
                }
            }
        } else {
            // No Need QueryString Match
            return true;
        }
        return false;
    }

	public float getVolume(){
		return defaultVolume;
	}

    public int getBgmJsonId(String soundFileName){
        int result = -1;
        // Returns the id of the first entry whose intro or main name equals the file name, or -1
        // when BGM is disabled or no entry matches. Entries missing either name throw, which is
        // caught, and are skipped.
        if(!bgmEnable) {
        	return result;
        }

        for(int count = 0; count < bgmDict.length(); count++) {
            JSONObject obj = getObjectFromId(count);
            try {
				String introFileName = obj.getJSONObject("item").getString("intro");
				String mainFileName = obj.getJSONObject("item").getString("main");
				if(introFileName.equals(soundFileName) || mainFileName.equals(soundFileName)){
					result = count;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

            if(result != -1) {
                break;
            }
        }

    	return result;
    }

}
