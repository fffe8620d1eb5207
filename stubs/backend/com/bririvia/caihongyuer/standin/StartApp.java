/*
 * Starts the app the way a person does and shows what its first screen holds: the backend stand-in
 * serving stubs/data, then SplashActivity under Robolectric, left to count down by itself (no skip
 * tap). Once the splash has opened the next screen, it prints that activity and the texts of its
 * TextViews that are on screen. A Robolectric test-runner entry, not a test: its name matches none
 * of Surefire's default includes, so `mvn verify` leaves it out; run it with
 *
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.bririvia.caihongyuer.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.UI.Main.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class StartApp {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        AppStart.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        if (next[0] == null) {
            throw new IllegalStateException("the splash opened no screen");
        }
        Class<? extends Activity> shown = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(shown, next[0]).setup().get();
        AppStart.settle();

        StringBuilder screen = new StringBuilder("\n==== Screen after the splash: ").append(shown.getName()).append('\n');
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            screen.append("  ").append(text).append('\n');
        }
        System.out.println(screen.append("====").toString());
    }

    /** The texts of the shown TextViews that lie at least partly on screen, in view-tree order. */
    private static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
