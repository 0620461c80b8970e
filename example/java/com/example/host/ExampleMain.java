/*
 * Drives the example end to end under Robolectric: the runner creates ExampleApp first, whose
 * onCreate runs setup, then the test starts the activity and walks through the SDK's public calls
 * in a fixed order, printing each result with an "[example]" prefix. Listeners are registered
 * before any tracking call, and the processed listener is removed last using the same instance
 * that was added. The calls run whether or not setup failed, so the printout also shows what each
 * call returns in that case.
 */
package com.example.host;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

/**
 * Runs the example host app under Robolectric: the app sets the SDK up, its activity starts, and each public call
 * of the SDK is made once with made-up input; what comes back is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleMain {
    private static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    @Test
    public void run() {
        // Reads the field that ExampleApp's onCreate filled; @Config makes Robolectric create that
        // application before this test method runs.
        print("setup", ExampleApp.setupFailure == null ? "done" : "stopped: " + ExampleApp.setupFailure);
        // setup() on the activity controller drives the activity through creation, start and
        // resume until it is visible, so the SDK's lifecycle hooks see an activity on screen.
        Robolectric.buildActivity(ExampleActivity.class).setup();

        Apptimize.setOnExperimentRunListener((test, variant, first) -> print("run listener", test + "/" + variant));
        // Kept in a local so the very same instance can be removed at the end; removal of a lambda
        // matches only that instance.
        Apptimize.OnExperimentsProcessedListener processed = () -> print("processed listener", "metadata processed");
        Apptimize.addOnExperimentsProcessedListener(processed);
        print("setOnExperimentRunListener / addOnExperimentsProcessedListener", "registered");

        Apptimize.track("button_tapped");
        print("track(name)", "tracked");
        Apptimize.track("purchase", 9.99);
        print("track(name, value)", "tracked");
        Apptimize.trackEvent("level_done", Collections.<String, Object>singletonMap("level", 3));
        print("trackEvent", "tracked");
        Apptimize.addToMetric("coins", 5);
        print("addToMetric", "added");

        Apptimize.setCustomerUserId("customer-42");
        print("getCustomerUserId", Apptimize.getCustomerUserId());
        Apptimize.setUserAttribute("plan", "gold");
        Apptimize.setUserAttributes(Collections.<String, Object>singletonMap("age", 30));
        print("getUserAttributes", Apptimize.getUserAttributes());
        Apptimize.clearUserAttributes();
        print("getUserAttributes after clearUserAttributes", Apptimize.getUserAttributes());

        // A one-element array because the anonymous test can only capture effectively final
        // locals; the baseline writes into it, so the printout shows whether the baseline ran.
        final String[] ran = {"nothing"};
        RuntimeException thrown = Apptimize.runTest("Checkout flow", new ApptimizeTest() {
            @Override
            public void baseline() {
                ran[0] = "baseline";
            }
        });
        // runTest hands back an exception rather than throwing it; a null return prints nothing
        // after the name of what ran.
        print("runTest", ran[0] + (thrown == null ? "" : ", threw " + thrown));
        print("getValue", Apptimize.getValue(ApptimizeVar.createString("welcome_text", "Hello")));

        // The variant id is made-up input; the print only confirms the request was made.
        Apptimize.forceVariant(12345L);
        print("forceVariant", "requested");
        Map<String, ?> testInfo = Apptimize.getTestInfo();
        print("getTestInfo", testInfo);
        print("getVariants", Apptimize.getVariants());
        print("getDeviceId", Apptimize.getDeviceId());

        Apptimize.flush();
        print("flush", "done");
        Apptimize.removeOnExperimentsProcessedListener(processed);
        print("removeOnExperimentsProcessedListener", "removed");
    }
}
