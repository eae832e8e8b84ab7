package jp.melvoza.poti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Collections;

import jp.co.cyberagent.poti.activity.GameActivity;
import jp.melvoza.game.android.ahg.activity.MainActivity;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.widget.BgmController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.BillingService;
import standin.GameServer;

/**
 * Starts the app as Android would: the launcher activity of the manifest, then each screen it opens,
 * with the server and store stand-ins. Prints what each screen shows and saves the last one as
 * target/screen.png. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        GameServer.start();
        // The device: it plays any sound it is given, and the app's task is the one in front.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The running task reports GameActivity on top, so the app finds itself in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, GameActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Binding with the billing intent connects to BillingService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                BillingService.bindIntent(), BillingService.COMPONENT, new BillingService(app));
        // This is the manifest's launcher intent, the one the home screen sends.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        ActivityController<? extends Activity> screen = launch(launcher);
        // A screen that neither finishes nor starts another is waiting on the first boot's browser
        // start.
        if (!screen.get().isFinishing() && shadowOf(app).peekNextStartedActivity() == null) {
            // The first boot with a browser start waits until the user leaves for the browser; the next
            // launch goes on to the game.
            System.out.println("  first boot: the splash waits while the user is in the browser; the user comes back");
            // Pausing and stopping stands for the user leaving. The same launcher intent is then
            // sent again.
            screen.pause().stop();
            screen = launch(launcher);
        }
        Intent next;
        // Each started activity is followed in turn. An intent with no component ends the chain.
        while ((next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() != null) {
            screen = launch(next);
        }
        // Only MainActivity holds the web view the sign-in runs in.
        if (screen.get() instanceof MainActivity) {
            playSignIn((MainActivity) screen.get());
        }
        save(screen.get());
    }

    /** Starts one screen and runs it until its start-up work is done; prints what it shows. */
    private ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component name, so any activity the app starts can be
        // built.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("screen: " + type.getSimpleName());
        // setup runs the screen through create, start, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent)).setup();
        Activity activity = controller.get();
        // This waits up to 10 s for the screen to finish, start another or show a dialog.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !activity.isFinishing()
                && shadowOf(app).peekNextStartedActivity() == null && ShadowAlertDialog.getLatestAlertDialog() == null) {
            TestSupport.idleFor(50);
            // Once the first-boot flag is cleared, a screen other than MainActivity gets 500 ms
            // more and the wait ends.
            if (!PreferenceUtil.getIsFirstBoot(app) && !(activity instanceof MainActivity)) {
                TestSupport.idleFor(500);
                break;
            }
        }
        // A last half second lets posted work finish before the screen is printed.
        TestSupport.idleFor(500);
        if (activity instanceof MainActivity) {
            System.out.println("  web view: " + shadowOf(((MainActivity) activity).getWebView()).getLastLoadedUrl());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        return controller;
    }

    /** The player signs in on the game site; the page that finishes holds the session cookie. */
    private void playSignIn(MainActivity screen) {
        String sessionId = GameServer.signIn("player");
        String url = "https://" + GameSetting.GAME_DOMAIN + GameSetting.URL_HOME;
        // The cookie is set before the load so the home page sees the signed-in session.
        CookieManager.getInstance().setCookie(url, GameSetting.COOKIE_NAME_SESSION + "=" + sessionId);
        WebView webView = screen.getWebView();
        // From here, page loads report success to the WebViewClient.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(url);
        long end = System.currentTimeMillis() + 10000;
        // This waits up to 10 s until the app has stored an access token and the BGM is playing.
        while (System.currentTimeMillis() < end
                && (PreferenceUtil.getAccessToken(app).isEmpty() || !BgmController.getInstance(app).isPlaying())) {
            TestSupport.idleFor(50);
        }
        // The simulated page-load callbacks are turned off again.
        shadowOf(webView).performNoPageLoadClientCallbacks();
        System.out.println("  signed in on the site: session " + PreferenceUtil.getOAuthId(app)
                + ", access token " + (PreferenceUtil.getAccessToken(app).isEmpty() ? "none" : "stored"));
        System.out.println("  BGM of the page: " + (BgmController.getInstance(app).isPlaying()
                ? "playing (" + BgmController.getInstance(app).getCurrentBgmJsonId() + " in bgm.json)" : "silent"));
    }

    private void save(Activity activity) throws IOException {
        Bitmap screen = TestSupport.draw(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            // A dialog is a window of its own, drawn over the screen in the middle.
            View window = dialog.getWindow().getDecorView();
            // AT_MOST lets the dialog take its own size, no larger than the screen.
            window.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            Canvas canvas = new Canvas(screen);
            // 0x99000000 is black at alpha 0x99 (153 of 255, about 60%), dimming the screen behind
            // the dialog.
            canvas.drawColor(0x99000000);
            // This offset centres the dialog. For example, a 1080 px screen and a 900 px dialog
            // give a 90 px left offset.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        TestSupport.writePng(screen, "target/screen.png");
    }
}
