package jp.melvoza.poti.examples;

import android.app.Activity;
import android.app.Application;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Arrays;
import java.util.List;

import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.ane.PeldeVanContext;
import jp.peldeVan.android.ane.ltv.LtvConversionBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Shows LtvConversionBridge (the ad SDK's bridge for Adobe AIR apps) called as the AIR runtime calls an
 * extension: ActionScript's AddParam, SendConversion and SendConversionWithParam reach the bridge's
 * FREFunctions with the extension context and FREObject arguments; the ad SDK stand-in records what was sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LtvConversionBridgeExample {

    @Test
    public void run() {
        // The AIR runtime's part: the app's activity in the extension context, and the functions it exposes.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FREContext context = new PeldeVanContext(activity);
        LtvConversionBridge bridge = new LtvConversionBridge();

        // The AddParam calls before each send are what that send may carry; the printed record
        // shows which parameters went with it.
        call(context, bridge.new AddParamFunction(), "AddParam", "_sku", "coin_100");
        call(context, bridge.new AddParamFunction(), "AddParam", "_price", "120");
        call(context, bridge.new SendConversionFunction(), "SendConversion", 4728);
        call(context, bridge.new AddParamFunction(), "AddParam", "_level", "3");
        call(context, bridge.new SendConversionWithParamFunction(), "SendConversionWithParam", 4727, "user-1000001");
    }

    /** Calls one function as the runtime does: the ActionScript values handed in as FREObjects. */
    private static void call(FREContext context, FREFunction function, String name, Object... values) {
        FREObject[] args = new FREObject[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only Integer and String values are turned into FREObjects; any other type fails the
            // String cast.
            args[i] = values[i] instanceof Integer ? FREObject.newObject((Integer) values[i]) : FREObject.newObject((String) values[i]);
        }
        // Counted before the call and read again after it, so the sublist printed holds only what
        // this one call sent.
        int before = AdManager.getRecord().size();
        FREObject result = function.call(context, args);
        List<String> record = AdManager.getRecord();
        System.out.println("AIR calls " + name + Arrays.toString(values) + " -> returns " + result + ", ad SDK sent "
                + record.subList(before, record.size()));
    }
}
