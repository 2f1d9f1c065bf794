/*
 * Shared fixture for the SDK tests. Before each test it starts a StandInExchange, points the SDK
 * endpoint property at it, and builds a set-up Activity; after each test it clears the property
 * and closes the exchange. Delegate callbacks are collected as strings in calls, and waitFor and
 * awaitCalls spin the main looper until a condition holds.
 */
package com.melnoto.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melnoto.exchange.StandInExchange;
import com.melnoto.sdk.util.SdkInitializer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The stand-in exchange on loopback, an Activity, and waiting on the main looper. */
public abstract class RtbTestSupport {
    protected StandInExchange exchange;
    protected ActivityController<Activity> controller;
    protected Activity activity;
    /**
     * Guarded by its own monitor, since callbacks can arrive off the main thread.
     */
    protected final List<String> calls = new ArrayList<>();

    @Before
    public void startExchange() throws Exception {
        exchange = new StandInExchange().start();
        // JUnit runs this superclass @Before ahead of a subclass's own, so the property is already
        // set when a test class creates its ad.
        System.setProperty(SdkInitializer.ENDPOINT_PROPERTY, exchange.endpoint());
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopExchange() {
        System.clearProperty(SdkInitializer.ENDPOINT_PROPERTY);
        exchange.close();
    }

    protected void call(String text) {
        synchronized (calls) {
            calls.add(text);
        }
    }

    /** Waits for count delegate calls, which may come from other threads. */
    protected void awaitCalls(int count) {
        waitFor(() -> {
            synchronized (calls) {
                return calls.size() >= count;
            }
        });
    }

    protected JSONObject lastRequest() throws Exception {
        List<String> requests = exchange.requests();
        // The newest recorded request body, parsed as JSON; with none recorded, get(-1) throws.
        return new JSONObject(requests.get(requests.size() - 1));
    }

    /** Runs the main looper until done, for at most 5 seconds. */
    protected static void waitFor(BooleanSupplier done) {
        // Returns on timeout without failing, so callers assert afterwards to report what did not
        // happen.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Idling runs the callbacks that background work has posted to the main looper, and
            // the short sleep gives that work time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
