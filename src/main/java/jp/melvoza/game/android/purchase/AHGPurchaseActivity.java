/*
 * Hosts the purchase flow on screen and routes its activity result back into the purchase logic.
 * onCreate registers this activity with AHGPurchaseLogic and shows a centered spinner.
 * onActivityResult hands each result to AHGPurchase.handleActivityResult, but only while an
 * AHGPurchase instance exists. onDestroy unregisters the activity and calls flagEndAsync on the
 * logic; the lifecycle methods in between only log.
 */
package jp.melvoza.game.android.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.exception.UninitializedException;
import jp.melvoza.game.android.purchase.log.Logger;
import jp.melvoza.game.android.purchase.res.RString;
import jp.melvoza.game.android.purchase.util.HandleErrorMessage;

/**
 * This class is used only in the library.
 * It hosts the purchase flow and receives its activity result.
 */
public class AHGPurchaseActivity extends FragmentActivity {

    private static final String TAG = AHGPurchaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate() => START");
        super.onCreate(savedInstanceState);

        // Registered before the view is built so the logic can reach this activity; onDestroy
        // clears it again.
        AHGPurchaseLogic.setInternalActivity(this);

        // Shows a progress indicator while waiting for the purchase flow.
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(View.VISIBLE);
        // android.R.id.content is the activity's root FrameLayout, so the Gravity.CENTER params
        // place the spinner in the middle, over any content.
        ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
        view.addView(progressBar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart() => START");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume() => START");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ") => START");

        // AHGPurchase.handleActivityResult goes through getInstance(null), which throws when no
        // instance exists, so that case is reported as an uninitialized failure with no callback
        // and the result is dropped.
        if (!AHGPurchase.isCreated()) {
            AHGPurchaseLogic.notifyCallbackFailure(null, new AHGPurchaseException(StatusCode.API_UNINITIALIZED_ERROR,
                    "Purchase instance is destroyed in the method of PurchaseActivity.",
                    HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), "Purchase instance is destroyed.")));

            Logger.e(TAG, "Purchase instance is destroyed in the method of PurchaseActivity.");
            return;
        }

        // Pass on message to object
        if (!AHGPurchase.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause() => START");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy() => START");
        // getInstance(null) throws UninitializedException when the instance is missing, auth info
        // is incomplete or, outside production, no RSA test key is set; clearing the internal
        // activity first unregisters it even then, and the exception is only logged.
        try {
            AHGPurchaseLogic.clearInternalActivity();
            AHGPurchase.getInstance(null).getLogic().flagEndAsync();
        } catch (UninitializedException e) {
            Logger.w(TAG, e.getMessage());
        }
    }
}
