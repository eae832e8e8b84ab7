package jp.melvoza.game.android.ahg.api;

import java.util.List;

/** public_getCheckUpdate レスポンスのクラス**/
public class CheckUpdateResult {

	/** 更新アラートの表示をするかどうか **/
	private boolean showUpdateAlert;
	/** 強制アップデートかどうか **/
	private boolean forceUpdate;
	/** 更新リンク **/
	private String updateUrl;

	/** 機能制限を行うか **/
	private Boolean function = null;
	/** 機能制限を行う場合に制限する機能のリスト **/
	private List<String> restrictedFunction = null;
	/** 計測を停止するか **/
	private Boolean measurement = null;
	/** 生存情報を更新するか **/
	private Boolean liveCheck = null;

	/**
	 * @return showUpdateAlert 更新アラートの表示をするかどうか。<br><br>true: する, false: しない
	 */
	public boolean isShowUpdateAlert() {
		return showUpdateAlert;
	}

	/**
	 * @param showUpdateAlert 更新アラートの表示をするかどうか。<br><br>true: する, false: しない
	 */
	public void setShowUpdateAlert(boolean showUpdateAlert) {
		this.showUpdateAlert = showUpdateAlert;
	}

	/**
	 * @return forceUpdate 強制アップデートかどうか。<br><br>true: 強制アップデート, false: 通常のアップデート
	 */
	public boolean isForceUpdate() {
		return forceUpdate;
	}

	/**
	 * @param forceUpdate 強制アップデートかどうか。<br><br>true: 強制アップデート, false: 通常のアップデート
	 */
	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	/**
	 * @return updateUrl 更新リンク。
	 */
	public String getUpdateUrl() {
		return updateUrl;
	}

	/**
	 * @param updateUrl 更新リンク。
	 */
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	/**
	 * 機能制限を行うかどうかのフラグを返す.
	 * @return 機能制限を行うかどうか。<br><br>true: 行う, false: 行わない
	 */
	public Boolean isEnableFunctionRestriction() {
		// May return null; unboxing it straight into a boolean throws NullPointerException.
		return function;
	}

	/**
	 * 機能制限を行うかどうかのフラグをセットする.
	 * @param function 機能制限を行うかどうか。<br><br>true: 行う, false: 行わない
	 */
	public void setIsEnableFunctionRestriction(Boolean function) {
		this.function = function;
	}

	/**
	 * 制限する機能のリストを返す.
	 * @return 制限する機能のリスト
	 */
	public List<String> getRestrictedFunction() {
		return this.restrictedFunction;
	}

	/**
	 * 制限する機能のリストをセットする.
	 * @param restrictedFunction 制限する機能のリスト
	 */
	public void setRestrictedFunction(List<String> restrictedFunction) {
		this.restrictedFunction = restrictedFunction;
	}

	/**
	 * 計測を停止するかどうかを返す.
	 * @return 計測を停止するかどうか。<br><br>true: 停止する, false: 停止しない
	 */
	public Boolean isMeasurementDisable() {
		// Null when the response did not include this flag.
		return measurement;
	}

	/**
	 * 計測を停止するかどうかをセットする.
	 * @param measurementDisable 計測を停止するかどうか。<br><br>true: 停止する, false: 停止しない
	 */
	public void setIsMeasurementDisable(Boolean measurementDisable) {
		this.measurement = measurementDisable;
	}

	/**
	 * 生存情報の更新を行うかを返す.
	 * @return 生存情報の更新を行うかどうか。<br><br>true: 行う, false: 行わない
	 */
	public Boolean isLiveCheck() {
		// Null when the response did not include this flag.
		return this.liveCheck;
	}

	/**
	 * 生存情報の更新を行うかをセットする.
	 * @param liveCheck 生存情報の更新を行うかどうか。<br><br>true: 行う, false: 行わない
	 */
	public void setIsLiveCheck(Boolean liveCheck) {
		this.liveCheck = liveCheck;
	}

}
