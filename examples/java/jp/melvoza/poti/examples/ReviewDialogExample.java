/*
 * Each creation of BootActivity counts as one app start and passes ReviewDialogManager.checkBoot a
 * factory for ExampleReviewDialog. bootUntilAsked repeats such starts until a showing dialog
 * appears, tap clicks one of its buttons and reports the dialog state and any started activity,
 * and save renders the dialog to a PNG. The boots field numbers the starts across calls and is
 * reset together with the cleared boot preferences, so the steps in run build on each other's
 * stored state and must stay in this order.
 */
package jp.melvoza.poti.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import jp.melvoza.game.android.ahg.manager.ReviewDialogManager;
import jp.melvoza.poti.R;
import jp.melvoza.poti.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shows a ReviewDialogManager.CustomDialog subclass: an app screen calls checkBoot with it on every boot, and
 * after GameSetting.BOOT_TRIGGER_COUNT counted boots the dialog appears, laid out by ScaleScreenUtil from a
 * background image and three image buttons (rate / later / never). "Later" asks again after as many boots,
 * "Rate" opens the store and asks no more; on a new install, "Never" asks no more. Saves target/review-dialog.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewDialogExample {

    /** The review dialog: the buttons scaled and placed over the background as on a 280 px wide design. */
    public static class ExampleReviewDialog extends ReviewDialogManager.CustomDialog {

        /**
         * The same three ids that onClick tells apart, returned as they are by
         * getRemoveMessageIds.
         */
        private static final int[] BUTTONS = {R.id.reviewRate, R.id.reviewLater, R.id.reviewNever};

        public ExampleReviewDialog(Context context) {
            super(context, R.layout.review_dialog);
        }

        @Override
        protected void onSetUI(Bundle savedInstanceState) {
            // The background is set first; the buttons share the offset 40 and step by 54 in the
            // last argument (30, 84, 138), which stacks them in one column.
            setImage(R.id.reviewBackground, R.drawable.review_bg, MP, 0, 0);
            initButton(R.id.reviewRate, R.drawable.review_btn_rate, WC, 40, 30);
            initButton(R.id.reviewLater, R.drawable.review_btn_later, WC, 40, 84);
            initButton(R.id.reviewNever, R.drawable.review_btn_never, WC, 40, 138);
        }

        @Override
        protected void onClick(View view) {
            // Any view that is neither Rate nor Later ends in ignoreDlg, so a new clickable view
            // with this handler would act as Never.
            if (view.getId() == R.id.reviewRate) {
                openMarket();
            } else if (view.getId() == R.id.reviewLater) {
                closeDlg();
            } else {
                ignoreDlg();
            }
        }

        @Override
        protected int getTouchHandlerId(View view) {
            // The handler id is the view id itself, which lets getHandlerImageView find the view
            // again with findViewById.
            return view.getId();
        }

        @Override
        protected int[] getRemoveMessageIds() {
            return BUTTONS;
        }

        @Override
        protected int getBackgroundDrawableId() {
            return R.drawable.review_bg;
        }

        @Override
        protected int getBaseBackgroundImageWidth() {
            return 280;
        }

        @Override
        protected ImageView getHandlerImageView(int handlerId) {
            // Gives null when the dialog's layout holds no view with that id.
            return findViewById(handlerId);
        }
    }

    /** An app screen: each start is a boot that checkBoot counts. */
    public static class BootActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A lambda is passed instead of a dialog, so the dialog is built only if checkBoot
            // calls the factory.
            ReviewDialogManager.checkBoot(this, () -> new ExampleReviewDialog(this));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Number of starts so far, used only in the printed lines; it carries over between
     * bootUntilAsked calls.
     */
    private int boots;

    @Test
    public void run() throws Exception {
        tap(bootUntilAsked(), R.id.reviewLater, "Later");
        Dialog dialog = bootUntilAsked();
        save(dialog);
        tap(dialog, R.id.reviewRate, "Rate");
        bootUntilAsked();

        System.out.println("new install (the app's data is gone)");
        // Clearing the manager's preference file with the synchronous commit makes the next start
        // find that file empty, as after a reinstall.
        app.getSharedPreferences("jp.melvoza.game.android.ahg.manager.ReviewDialogManager.BOOT_PREF", Context.MODE_PRIVATE)
                .edit().clear().commit();
        boots = 0;
        tap(bootUntilAsked(), R.id.reviewNever, "Never");
        bootUntilAsked();
    }

    /** Starts the app until the dialog shows (at most 10 boots); returns it, or null. */
    private Dialog bootUntilAsked() {
        int first = boots + 1;
        for (int i = 0; i < 10; i++) {
            // Clearing the recorded dialogs keeps getLatestDialog from returning one shown during
            // an earlier start.
            ShadowDialog.reset();
            // setup drives the activity through create, start and resume, so onCreate and its
            // checkBoot run once per loop.
            Robolectric.buildActivity(BootActivity.class).setup();
            boots++;
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that exists but is not showing does not end the loop.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("boot " + boots + ": the review dialog shows");
                return dialog;
            }
        }
        System.out.println("boots " + first + "-" + boots + ": no review dialog");
        // After ten starts without a dialog the result is null; tap dereferences its dialog, so a
        // caller that taps needs a dialog here.
        return null;
    }

    private void tap(Dialog dialog, int button, String name) {
        dialog.findViewById(button).performClick();
        // getNextStartedActivity takes the next recorded start intent off the queue and gives null
        // when the click started nothing.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("  tap " + name + " -> dialog " + (dialog.isShowing() ? "still shown" : "closed")
                + (started == null ? "" : ", opens " + started.getDataString()));
    }

    private void save(Dialog dialog) throws Exception {
        // The screen width is printed next to the laid-out sizes so the scaling can be compared
        // with it.
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        TestSupport.writePng(TestSupport.draw(dialog.getWindow().getDecorView()), "target/review-dialog.png");
        View rate = dialog.findViewById(R.id.reviewRate);
        System.out.println("  laid out by ScaleScreenUtil on a " + metrics.widthPixels + " px screen: background "
                + dialog.findViewById(R.id.reviewBackground).getWidth() + " px wide, Rate button " + rate.getWidth() + "x"
                + rate.getHeight() + " at " + rate.getLeft() + "," + rate.getTop());
    }
}
