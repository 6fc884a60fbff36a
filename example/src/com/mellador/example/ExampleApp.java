package com.mellador.example;

import com.mellador.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example's launcher: boots the example game app under Robolectric the way a phone launches
 * it (its launcher activity), with the stand-in servers running, and prints each screen that
 * opens. -Dexample.steps lists what the player does next, comma separated: tap:ID, link:ID=TEXT,
 * type:ID=TEXT, back, wait:MILLIS (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        StubServer.ensureStarted();
        Phone phone = new Phone(System.out);
        phone.launch();
        phone.settle(Long.getLong("example.startMillis", 5000L));
        String steps = System.getProperty("example.steps", "");
        for (String step : steps.split(",")) {
            if (!step.trim().isEmpty()) {
                phone.step(step.trim());
                phone.settle(Long.getLong("example.stepMillis", 2500L));
            }
        }
    }
}
