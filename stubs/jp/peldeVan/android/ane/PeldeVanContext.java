// Stand-in for the SDK's AIR extension context (jp.peldeVan.android.ane.PeldeVanContext): the
// FREContext the AIR runtime hands to the extension's functions, holding the app's activity.
package jp.peldeVan.android.ane;

import android.app.Activity;

import com.adobe.fre.FREContext;

public class PeldeVanContext extends FREContext {

    private final Activity mActivity;

    public PeldeVanContext(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
