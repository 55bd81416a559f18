/*
 * Launches MainActivity under Robolectric from the app's own launcher intent, finds its WebView
 * and the object the page calls as AroApp, and pumps the main looper until a condition holds. The
 * other test classes start with launch, then pass the returned activity to web and js, and use
 * until for work that finishes later.
 */
package com.fensavan.connect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Drives the app in Robolectric as a phone does: its launcher intent, and time passing. */
final class Host {
    private Host() {}

    /**
     * Clears the installer, copies extra's data onto the launcher intent only when extra is given,
     * and returns the controller after setup has run create, start and resume.
     */
    static ActivityController<MainActivity> launch(Intent extra) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Installed directly, as an APK.
        shadowOf(ctx.getPackageManager()).setInstallSourceInfo(ctx.getPackageName(), null, null);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (extra != null) launch.fillIn(extra, Intent.FILL_IN_DATA);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static WebView web(MainActivity a) { return a.findViewById(R.id.webview); }

    /** Calls the page's bridge AroApp as the page does. */
    static Object js(MainActivity a, String method, Object... args) throws Exception {
        // Takes the first public method with that name, whatever its parameters, so the arguments
        // must fit that signature or invoke throws.
        Object bridge = shadowOf(web(a)).getJavascriptInterface("AroApp");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Runs the main thread until done holds, for ten seconds at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each round, so one that already holds returns at once;
        // idle runs only what is due now, and the real sleep lets other threads progress.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
