/*
 * Splash screen that sets browser-start-on-first-boot, sends conversion and session analytics, and
 * hands off to GameActivity.
 */
package jp.co.cyberagent.poti.activity;

import android.app.Activity;
import android.os.Bundle;

import jp.melvoza.game.android.ahg.activity.SplashActivity;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.util.LogUtil;

public class GameSplashActivity extends SplashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.d("POTI@ debug SplashActivity -> onCreate()");
		// #BrowserStart Check ON.
		super.setBrowserStartOnFirstBoot(true);
		super.onCreate(savedInstanceState);
		FoxAnalyticsManager.foxSendConversion(this);
	}

	@Override
	protected void onResume() {
		LogUtil.d("POTI@ debug SplashActivity -> onResume()");
		super.onResume();
		// Both of these run on every resume, not just the first.
		FoxAnalyticsManager.foxSendReengagementConversion(this);
		FoxAnalyticsManager.foxSendStartSession(this);
	}

	@Override
	protected Class<? extends Activity> getNextActivity() {
		return GameActivity.class;
	}

}
