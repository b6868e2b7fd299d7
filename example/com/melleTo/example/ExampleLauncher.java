/*
 * Runs ExampleActivity through its whole lifecycle under Robolectric, then prints the events the
 * AppsFlyer SDK logged as sent, along with two stored values. main runs the single test through
 * JUnitCore so the class can start as a plain program. run() builds the Activity, then polls the
 * SDK's log until it goes quiet.
 */
package com.melleTo.example;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Has Robolectric, the Android host here, take ExampleActivity through create, resume, pause and
 * destroy, then prints the events that reached the AppsFlyer SDK and the stored counters.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * Marker inside the SDK's log lines; the text after it is kept as the event.
     */
    private static final String SENT = "sendTrackingWithEvent: ";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when the test passed, so a script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        // setup() creates, starts and resumes the Activity, and the remaining calls take it down,
        // so every lifecycle override in ExampleActivity has run before polling starts.
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy().get();
        // The SDK logs each event on its own threads, some hundred ms later: wait until no new
        // one has come for 2 s, 20 s at the most.
        List<String> events = new ArrayList<>();
        long last = System.currentTimeMillis();
        for (long end = last + 20000; System.currentTimeMillis() < end && System.currentTimeMillis() - last < 2000; ) {
            Thread.sleep(200);
            List<String> seen = new ArrayList<>();
            // The log list is copied before the loop because SDK threads may add to it meanwhile.
            for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("AppsFlyer_5.4.3"))) {
                int at = item.msg.indexOf(SENT);
                if (at >= 0) seen.add(item.msg.substring(at + SENT.length()));
            }
            // The log is re-read whole each round, so a longer list means new events arrived, and
            // the 2 s quiet timer restarts.
            if (seen.size() > events.size()) {
                events = seen;
                last = System.currentTimeMillis();
            }
        }
        System.out.println("AppsFlyer events: " + events);
        System.out.println("payTimes: " + activity.getSharedPreferences("appsflyer_tj", Context.MODE_PRIVATE).getInt("payTimes", 0));
        // A value of -1 shows that no organic type was stored.
        System.out.println("organic_type: " + activity.getSharedPreferences("vigame_tenjin", Context.MODE_PRIVATE).getInt("organic_type", -1));
    }
}
