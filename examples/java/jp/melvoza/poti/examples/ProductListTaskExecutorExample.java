package jp.melvoza.poti.examples;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.game.android.purchase.executor.ProductListTaskExecutor;
import jp.melvoza.poti.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Shows ProductListTaskExecutor: several tasks run on threads of their own, each counts down once, and one
 * finished callback comes back on the main thread; a second run has a task that fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductListTaskExecutorExample {

    /**
     * A shared instance: both runs add to and run the same executor, one after the other.
     */
    private final ProductListTaskExecutor executor = ProductListTaskExecutor.getInstance();

    @Test
    public void run() {
        // A null failing name means every task succeeds.
        runTasks(new String[] {"prices", "balance", "campaigns"}, null);
        runTasks(new String[] {"prices", "balance"}, "balance");
    }

    /** Adds one task per name (the one named fails), runs them, and waits for the finished callback. */
    private void runTasks(String[] names, String failing) {
        List<String> done = new ArrayList<>();
        for (String name : names) {
            executor.addRunnable(() -> {
                // Tasks run on threads of their own and ArrayList is not synchronized, so each
                // addition is guarded by the list itself.
                synchronized (done) {
                    done.add(name + " on " + Thread.currentThread().getName());
                }
                // Each task counts down exactly once, whether it fails or not.
                if (name.equals(failing)) {
                    executor.countDownWithFailure();
                } else {
                    executor.countDownWithSuccess();
                }
            });
        }
        List<String> finished = new ArrayList<>();
        executor.runTasks(new ProductListTaskExecutor.FinishedCallback() {
            @Override
            public void onSuccess() {
                finished.add("onSuccess on " + Thread.currentThread().getName());
            }

            @Override
            public void onFailure() {
                finished.add("onFailure on " + Thread.currentThread().getName());
            }
        });
        TestSupport.waitUntil(() -> !finished.isEmpty());
        // After the callback, idling 200 ms lets work still posted to the main thread run before
        // anything is printed.
        TestSupport.idleFor(200);
        System.out.println("runTasks " + String.join(", ", names) + (failing == null ? "" : " (" + failing + " fails)"));
        System.out.println("  tasks ran: " + done);
        System.out.println("  finished callback: " + finished);
    }
}
