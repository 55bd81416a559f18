package com.fensavan.connect;

import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import java.nio.file.Paths;
import java.time.Duration;

import site.Site;

/**
 * The app's start, not a test (surefire leaves it out; the README runs it): the stand-in site,
 * then the app from its launcher intent in Robolectric, run for three seconds; prints what the
 * screen opened, and the site prints what it was asked and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Site site = new Site(Paths.get("stubs", "site"), 8080);
        try {
            MainActivity a = Host.launch(null).get();
            System.out.println("screen: opened " + shadowOf(Host.web(a)).getLastLoadedUrl());
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } finally {
            site.stop();
            FirebaseApp.clearInstancesForTest();
        }
    }
}
