package jp.peldeVan.android.ane.ltv;

import jp.peldeVan.android.AdManager;

/**
 * Holds the AdManager that the bridges in this package share; it is created from the first
 * context's activity and dropped when a bridge clears its managers.
 */
final class AdManagerHolder {
	/**
	 * Null until the first context creates it and again after clearing, so check before use.
	 */
	static AdManager adManager;

	private AdManagerHolder() {
	}
}
