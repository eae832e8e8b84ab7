package jp.melvoza.poti.examples;

import android.app.Application;
import android.content.Context;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.exception.UninitializedException;
import com.solvoria.android.sdk.common.res.LocalizedMessages;
import com.solvoria.android.sdk.common.track.SolvoriaTracker;

import java.util.List;

import jp.melvoza.poti.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GameServer;

/**
 * Shows SolvoriaTracker (the platform SDK's tracker) as an app uses it: open it with the SDK, send a track,
 * save two for later and dispatch them, close; the tracking endpoint of the server stand-in receives the hits.
 * Then prints the SDK's easy-login messages from LocalizedMessages, filled in where they take arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SolvoriaTrackerExample {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        GameServer.start();
        // Taking the count before opening keeps requests from earlier server use out of the first
        // printout.
        shown = trackHits().size();
        SolvoriaTracker.open(context, Solvoria.create(context));

        SolvoriaTracker.track().action("launch").url("https://game.poti.example/top").send();
        // An expected count of 1 waits for the sent hit; the saves below use 0, so that step only
        // idles and prints whatever arrived.
        printHits("track().action(\"launch\").url(..).send()", 1);
        SolvoriaTracker.track().action("stage_clear").option("stage=3").save();
        SolvoriaTracker.track().action("item_use").referrer("https://game.poti.example/stage/3").save();
        printHits("two track()..save()", 0);
        SolvoriaTracker.dispatch();
        // Waits for the two saved hits to arrive after dispatch.
        printHits("dispatch()", 2);
        SolvoriaTracker.close();
        // Only the exception is printed; if send succeeds after close, this step prints nothing.
        try {
            SolvoriaTracker.track().action("after_close").send();
        } catch (UninitializedException e) {
            System.out.println("close(), then send() -> " + e);
        }

        // The second format argument of the report mail body below.
        String app = context.getPackageName();
        System.out.println("LocalizedMessages:");
        System.out.println("  network error: " + indent(LocalizedMessages.getNetworkErrorMessage()));
        System.out.println("  login failed: " + LocalizedMessages.getLoginFailedMessage());
        System.out.println("  registration error: " + LocalizedMessages.getRegistrationErrorMessage());
        System.out.println("  app not found: " + LocalizedMessages.getAppNotFoundMessage());
        System.out.println("  " + LocalizedMessages.getIllegalLoginTitle() + ": "
                + String.format(LocalizedMessages.getIllegalLoginMessage(), "ぽち"));
        System.out.println("  buttons: " + LocalizedMessages.getReportButtonText() + " / " + LocalizedMessages.getCloseButtonText());
        System.out.println("  report mail: " + LocalizedMessages.getReportMailSubject()
                + "\n    " + indent(String.format(LocalizedMessages.getReportMailBody(), "ぽち", app)));
    }

    /**
     * Position in the filtered hit list up to which hits are printed; it stays valid only while
     * the server's record only grows.
     */
    private int shown;

    /** Gives the sender thread time for the hits expected, then prints the hits the server got since the last call. */
    private void printHits(String what, int expected) {
        // With expected 0 the wait below returns at once, so this idle is the only time the sender
        // thread gets.
        TestSupport.idleFor(300);
        TestSupport.waitUntil(() -> trackHits().size() >= shown + expected);
        List<String> hits = trackHits();
        System.out.println(what + ": the server got " + (hits.size() - shown) + " hit(s)");
        for (String hit : hits.subList(shown, hits.size())) {
            System.out.println("  " + hit);
        }
        shown = hits.size();
    }

    private static String indent(String text) {
        // Trims, then adds four spaces after each platform line separator: on a system using "\n",
        // "a\nb" becomes "a\n    b".
        return text.trim().replace(System.getProperty("line.separator"), System.getProperty("line.separator") + "    ");
    }

    private static List<String> trackHits() {
        List<String> hits = GameServer.requests();
        // Drops in place every request line that does not contain the tracking endpoint.
        hits.removeIf(line -> !line.contains("track.example/"));
        return hits;
    }
}
