/*
 * Static helpers that drive the app under Robolectric the way a person would. A test starts from
 * the splash, then moves screen to screen by reading the intent the current activity started and
 * building that activity from it. Every wait goes through idleUntil, which alternates 100 ms of
 * main-looper time with short real sleeps so io threads can deliver their answers; settle, follow,
 * started and reach all build on it. follow takes exactly the next started intent, while started
 * and reach skip unrelated ones. When a logged-in start would otherwise queue permission screens
 * first, call grantStartRequests before startFromSplash.
 */
package com.bririvia.caihongyuer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.Main.SplashActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a person does, from its launcher activity, and follows it from screen to screen. */
public final class AppStart {
    private AppStart() {
    }

    public static AppController app() {
        return (AppController) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with real time for the io threads, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline uses the wall clock, because io threads run in real time and looper time
        // alone cannot limit the wait.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Advances the paused main looper by 100 ms of looper time each round, running the
            // posted work and timers that fall due in it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked after each round. On timeout the method just returns,
            // leaving the caller's assertion to fail.
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                // A real sleep gives background threads time to post their results to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption ends the wait with an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the io threads and the main looper finish the requests in flight. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition ignores app state, so this always waits the full 500 ms of real time, with
        // each round still advancing looper time.
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Logs a customer in the way the login screen does: credentials stored, the login state set. */
    public static void logIn(String uid, String token) {
        // Sets uid and token on the application first; saveTokenAndUid then stores them, in that
        // order.
        app().setUidAndToken(uid, token, 0, true);
        app().saveTokenAndUid();
    }

    /** The splash, skipped with a tap, then the home screen it opens. */
    public static HomeActivity startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Tapping the countdown skips the splash wait.
        splash.findViewById(R.id.splash_countdown).performClick();
        return follow(splash, HomeActivity.class);
    }

    /** The activity that the given one started, created and resumed. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so an unrelated intent started
        // first makes the class check below fail.
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("no activity was started from " + from.getClass().getSimpleName(), next[0]);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // Built from the started intent, so its extras and data reach the new screen; setup runs
        // create, start and resume.
        T activity = Robolectric.buildActivity(expected, next[0]).setup().get();
        // Gives the new screen's first requests time to finish before the caller inspects it.
        settle();
        return activity;
    }

    /** A logged-in customer's home screen, switched to the profile tab with its tap. */
    public static HomeActivity startOnProfileTab(String uid, String token) {
        // Logs in before the splash, so home starts as a logged-in session.
        logIn(uid, token);
        HomeActivity home = startFromSplash();
        home.findViewById(R.id.home_profile_tab).performClick();
        // Lets the profile tab load after the tap.
        settle();
        return home;
    }

    /**
     * The intent that started the given activity class, passing over the other intents started
     * meanwhile (the home screen's permission and battery-settings requests arrive late).
     */
    public static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            // Each round drains every intent started so far. Intents for other classes are dropped
            // for good, so a later call cannot find them.
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Intents with no component, such as implicit system intents, are skipped instead
                // of causing a NullPointerException.
                if (next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(expected.getSimpleName() + " was not started from " + from.getClass().getSimpleName(), found[0]);
        return found[0];
    }

    /** follow() that passes over the other intents started meanwhile (see started()). */
    public static <T extends Activity> T reach(Activity from, Class<T> expected) {
        // Like follow, but built from the matching intent that started() found, skipping any
        // others.
        T activity = Robolectric.buildActivity(expected, started(from, expected)).setup().get();
        settle();
        return activity;
    }

    /**
     * A device on which the customer has already answered what a logged-in start asks for: the
     * Alipay permissions (phone state, storage) and the battery-optimisation exemption. Without it
     * a logged-in HomeActivity starts the system's permission and battery screens. Call it before
     * startFromSplash.
     */
    public static void grantStartRequests() {
        // Marks the phone-state and storage permissions as granted on the application.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reports the app as already exempt from battery optimisation, so a logged-in start asks
        // nothing here.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    /** grantStartRequests(), and the location permissions the start asks for too. */
    public static void grantStartAndLocationRequests() {
        grantStartRequests();
        // Fine and coarse location are granted together.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The text of the TextView with this id under the given view. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id on the given screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view under root whose text is the given text, or null. */
    public static TextView withText(View root, String text) {
        // contentEquals compares the characters of any CharSequence, so spanned text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // The search is depth-first in child order, so the first match in layout order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many requests the backend received whose path ends with the given one. */
    public static int requestsTo(StandInBackend backend, String path) {
        int count = 0;
        for (StandInServer.Request request : backend.server().requests()) {
            // A suffix match, so the same endpoint counts whatever base path comes before it.
            if (request.path.endsWith(path)) {
                count++;
            }
        }
        return count;
    }
}
