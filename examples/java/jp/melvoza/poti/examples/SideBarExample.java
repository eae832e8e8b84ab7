package jp.melvoza.poti.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvoria.android.sdk.common.http.HttpRequestException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.agp.AGPManager;
import jp.co.cyberagent.poti.activity.GameActivity;
import jp.melvoza.game.android.ahg.activity.SideBarCellView;
import jp.melvoza.game.android.ahg.activity.SideBarView;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;
import jp.melvoza.game.android.ahg.widget.BgmController;
import jp.melvoza.poti.R;
import jp.melvoza.poti.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.GameServer;

/**
 * Shows a SideBarView subclass built from assets/sidebar.json and shown by the game screen through
 * getSideBarView(): the signed-in user's cell, the menu cells (a tap loads the cell's URL in the game's web
 * view; the coin cell loads the coin list, the incentive wall cell opens the AGP wall), the BGM and SE
 * switches and the volume bar. Saves the screen as target/sidebar.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideBarExample {

    /** The game's side bar: the menu from sidebar.json, darkened while a cell is held, 240 px wide. */
    public static class ExampleSideBarView extends SideBarView {

        public ExampleSideBarView(Context context) {
            super(context);
        }

        @Override
        protected CellHighlightMode getMenuCellHighlightMode() {
            return CellHighlightMode.Dark;
        }

        @Override
        protected int getSideBarWidth() {
            return 240;
        }
    }

    /** The game screen with the side bar at its left. */
    public static class SideBarGameActivity extends GameActivity {

        @Override
        protected View getSideBarView() {
            // MainActivity.setupLayout adds this view at index 0 of mainLayout, which run reads
            // back with getChildAt(0).
            return new ExampleSideBarView(this);
        }
    }

    @Test
    public void run() throws Exception {
        TestSupport.resetApp();
        GameServer.start();
        // Signed in before the screen starts, so the user cell has a user to show.
        signIn("sidebar-player");

        SideBarGameActivity screen = Robolectric.buildActivity(SideBarGameActivity.class).setup().get();
        ExampleSideBarView sideBar = (ExampleSideBarView) ((ViewGroup) screen.findViewById(R.id.mainLayout)).getChildAt(0);
        // Waits until the user cell shows its icon before the rows are printed.
        TestSupport.waitUntil(() -> sideBar.getUserCell().findViewById(R.id.sidebarUserIcon).getVisibility() == View.VISIBLE);
        System.out.println("side bar of " + screen.getClass().getSimpleName() + ", " + sideBar.getChildCount() + " rows:");
        for (int i = 0; i < sideBar.getChildCount(); i++) {
            System.out.println("  " + describe(sideBar, sideBar.getChildAt(i)));
        }

        // The switches while the web view is on the top page, which has a BGM (bgm.json); the device plays any
        // sound, and the game is the app in front.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The task list names this screen as the top activity, so the game counts as the app in
        // front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.getComponentName();
        shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        View switches = sideBar.getSwitchCell();
        // BGM is tapped twice, around the SE tap, so it ends as it began and the restart after the
        // fade is seen.
        for (int id : new int[] {R.id.sidebarBgmSwitch, R.id.sidebarSeSwitch, R.id.sidebarBgmSwitch}) {
            TextView button = switches.findViewById(id);
            button.performClick();
            TestSupport.idleFor(1000); // the BGM fades in 700 ms before a new start
            System.out.println("tap " + button.getText() + " switch -> " + (button.isSelected() ? "on" : "off") + "; stored: BGM "
                    + SoundEnableUtil.getSoundEnable(screen, SoundEnableUtil.KEY_BGM) + ", SE "
                    + SoundEnableUtil.getSoundEnable(screen, SoundEnableUtil.KEY_SE) + "; BGM playing "
                    + BgmController.getInstance(screen).isPlaying());
        }
        // Every cell holds a (hidden) seek bar: the volume bar is the last row's.
        SeekBar volume = sideBar.getChildAt(sideBar.getChildCount() - 1).findViewById(R.id.sidebarSoundVolumeSeekBar);
        // Moving the bar is expected to change the BgmVolumeManager volume printed next.
        volume.setProgress(75);
        System.out.println("volume bar to 75 -> BGM volume " + BgmVolumeManager.getInstance().getVolume());

        for (int i = 0; i < sideBar.getChildCount(); i++) {
            View row = sideBar.getChildAt(i);
            // Only cells with a URL are tapped; MainActivity's side bar handler ignores all other
            // rows.
            if (row instanceof SideBarCellView && ((SideBarCellView) row).getUrl() != null) {
                // The URL and the window list taken before the tap tell whether this tap loaded a
                // page, opened AGP windows, or neither.
                String page = shadowOf(screen.getWebView()).getLastLoadedUrl();
                List<String> windows = AGPManager.getInstance().getOpenedWindows();
                row.performClick();
                String loaded = shadowOf(screen.getWebView()).getLastLoadedUrl();
                List<String> opened = AGPManager.getInstance().getOpenedWindows();
                System.out.println("tap " + ((SideBarCellView) row).getUrl() + " -> "
                        + (loaded.equals(page) ? "web view stays" : "web view loads " + loaded)
                        + (opened.size() > windows.size() ? ", AGP opens " + opened.subList(windows.size(), opened.size()) : ""));
            }
        }

        TestSupport.writePng(TestSupport.draw(screen.getWindow().getDecorView()), "target/sidebar.png");
    }

    /** The player signed in on the site, as the splash leaves it: the platform SDK's user is stored. */
    private static void signIn(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // The session cookie for the site, set the same way GuestPlayExample sets it.
        CookieManager.getInstance().setCookie("https://game.poti.example/", "poti_session=" + GameServer.signIn(name));
        AtomicBoolean done = new AtomicBoolean();
        // Either answer ends the wait; after a failure the example goes on without a stored user.
        UserUtil.checkLogin(app, new UserUtil.LoginCheckCallBack() {
            @Override
            public void alreadyLogin(MelvozaUserData user) {
                done.set(true);
            }

            @Override
            public void checkLoginFail(HttpRequestException e) {
                done.set(true);
            }
        });
        TestSupport.waitUntil(done::get);
    }

    /**
     * Labels one row of the side bar for the printout.
     */
    private static String describe(ExampleSideBarView sideBar, View row) {
        // Order matters: the user and switch cells are matched first because every cell holds a
        // seek bar, and only the shown one is the volume bar.
        if (row == sideBar.getUserCell()) {
            return "user cell: " + MelvozaUserData.getInstance(row.getContext()).getName() + " (id "
                    + MelvozaUserData.getInstance(row.getContext()).getId() + "), icon shown";
        }
        if (row instanceof SideBarCellView && ((SideBarCellView) row).getUrl() != null) {
            return "menu cell: " + ((SideBarCellView) row).getUrl();
        }
        if (row == sideBar.getSwitchCell()) {
            return "switch cell: BGM " + (row.findViewById(R.id.sidebarBgmSwitch).isSelected() ? "on" : "off")
                    + ", SE " + (row.findViewById(R.id.sidebarSeSwitch).isSelected() ? "on" : "off");
        }
        SeekBar seekBar = row.findViewById(R.id.sidebarSoundVolumeSeekBar);
        // A hidden seek bar in another row is skipped by isShown.
        if (seekBar != null && seekBar.isShown()) {
            return "volume bar at " + seekBar.getProgress() + " (BGM volume " + BgmVolumeManager.getInstance().getVolume() + ")";
        }
        // Section headers are TextViews; anything else is named by its class.
        return row instanceof TextView ? "section: " + ((TextView) row).getText() : row.getClass().getSimpleName();
    }
}
