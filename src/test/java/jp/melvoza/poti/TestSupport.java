package jp.melvoza.poti;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.agp.AGPManager;
import jp.melvoza.game.android.ahg.activity.GamePurchase;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.api.NativeApi;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.widget.BgmController;
import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.peldeVan.android.AdManager;

import org.json.JSONObject;

import standin.GameServer;

/**
 * Helpers shared by the tests: waiting on the paused main looper, and clearing the app's static state
 * that survives from one test to the next in the shared Robolectric sandbox.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds; background threads get time between runs, and the
     * looper's clock moves on as the real one does, so delayed posts run too.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is 20 s. The condition is checked after each 20 ms of idling, so even a
        // condition that already holds costs one round.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idleFor(20);
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condition not reached in 20 s");
    }

    /** Runs the main looper for a while, letting background threads work in between. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while runs at least one round, even for 0 millis.
        do {
            try {
                // The real sleep gives background threads time. The looper then advances by the
                // same 10 ms, so its clock keeps pace with real time.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt status is restored, and the loop still runs to its deadline.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Clears the app's singletons and cached preferences, which would otherwise carry the previous test's
     * application and data, and the stand-ins' records; stops the server stand-in, so that the next start begins anew.
     */
    public static void resetApp() {
        // PreferenceUtil's cached preferences would otherwise still belong to the previous test's
        // application.
        setStatic(PreferenceUtil.class, "sharedFirstBoot", null);
        setStatic(PreferenceUtil.class, "sharedUserPref", null);
        setStatic(PreferenceUtil.class, "sharedAppInfo", null);
        setStatic(MelvozaUserData.class, "instance", null);
        setStatic(SoundEnableUtil.class, "soundEnablePref", null);
        setStatic(BgmController.class, "instance", null);
        BgmVolumeManager.destroy();
        // The field is reset to an empty list, the same value NativeApiTest sets directly.
        setStatic(NativeApi.class, "listStartBrowserDomain", new ArrayList<String>());
        setStatic(AHGPurchase.class, "sInstance", null);
        AHGPurchase.setAuthInfo(null);
        GamePurchase.purchaseCallback = null;
        // This class is looked up by name. If it is missing, findClass fails the test with an
        // AssertionError.
        setStatic(findClass("jp.melvoza.game.android.ahg.activity.AGPWindowManager"), "_initialized", false);
        FoxAnalyticsManager.disableFoxAnalyticsFunction(false);
        setStatic(GpNoti.class, "sInstance", null);
        setStatic(AdManager.class, "sRecord", new ArrayList<String>());
        setStatic(GoogleAnalytics.class, "sInstance", null);
        setStatic(AGPManager.class, "sInstance", null);
        // GameServer is stopped last so the next start begins afresh.
        GameServer.stop();
    }

    /** Restarts the server stand-in on its data file with one entry changed. */
    public static void serveData(String key, Object value) throws Exception {
        // The default data file is always read, so an earlier serveData change is not carried
        // over. Only one entry differs at a time.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/server.json")), StandardCharsets.UTF_8));
        File file = File.createTempFile("server", ".json");
        // The temp file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), data.put(key, value).toString().getBytes(StandardCharsets.UTF_8));
        // The property points the next start at the temp file. It is cleared only after the start,
        // so later restarts use the default file.
        System.setProperty("standin.data", file.getPath());
        GameServer.stop();
        GameServer.start();
        System.clearProperty("standin.data");
    }

    private static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws a view laid out at the display's size, as the screen shows it (native graphics draw real pixels). */
    public static Bitmap draw(View view) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // EXACTLY forces the view to the display's full size.
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes a bitmap as a PNG file. */
    public static void writePng(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }

    /** Sets a static field, whatever its visibility. */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            // setAccessible lets private fields be written. A static final field still cannot be
            // set this way.
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A wrong field name or type fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
