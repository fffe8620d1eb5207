/*
 * Helpers that stand in for a person moving through the app in Robolectric tests: pick a home tab,
 * find a text and tap it, follow a started screen, and pass a result back. `follow` is built on
 * `nextScreen`, which takes started intents off the opener's shadow; each intent can be taken only
 * once. `tapText` is built on `findText`. Every step ends with `AppStart.settle` so the next step
 * sees the screen after the tap has been handled.
 */
package com.bririvia.caihongyuer.UI.Product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;

import org.robolectric.Robolectric;

/** Steps a person takes in the shop: the shop tab of the home screen, texts to find and tap. */
public final class ShopWalk {
    private ShopWalk() {
    }

    /** Taps the shop tab of the home screen and returns the shop page. */
    public static View shopTab(HomeActivity home) {
        home.findViewById(R.id.home_shopping_tab).performClick();
        AppStart.settle();
        // A ViewPager keeps neighbouring pages as children in no fixed order, so the shop page is
        // picked by a view only it holds, not by index.
        ViewPager pager = home.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.shopping_icons_view_pager) != null) {
                return page;
            }
        }
        throw new AssertionError("the shop page is not shown");
    }

    /** Taps the profile tab of the home screen (a logged-in user's) and returns the profile page. */
    public static View profileTab(HomeActivity home) {
        home.findViewById(R.id.home_profile_tab).performClick();
        AppStart.settle();
        // Same search as `shopTab`, keyed on the address entry only the profile page holds.
        ViewPager pager = home.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.profile_open_my_addresses) != null) {
                return page;
            }
        }
        throw new AssertionError("the profile page is not shown");
    }

    /** The first TextView under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        // `contentEquals` compares against any CharSequence, so styled text still matches; the
        // search is depth-first with parents before children.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text shown under root, or the nearest view around it that takes taps. */
    public static void tapText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        // Labels inside rows or buttons often have no listener of their own, so the walk climbs to
        // the first ancestor that has one; if none has one, the topmost view is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppStart.settle();
    }

    /** Hands the result of the finished child screen back to the screen that opened it. */
    public static void returnResult(Activity caller, Activity child) {
        AppStart.idleUntil(child::isFinishing);
        assertTrue(child.getClass().getSimpleName() + " did not close", child.isFinishing());
        // Robolectric does not deliver results by itself, so the child's result code and data are
        // handed to the caller's `onActivityResult` here.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppStart.settle();
    }

    /**
     * The intent of the next screen of the app opened from the given one. System requests that
     * open no screen of the app (the permission and battery prompts the home screen asks for) are
     * passed over.
     */
    public static Intent nextScreen(Activity from) {
        // One-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        AppStart.idleUntil(() -> {
            Intent intent;
            // Each call drains started intents; those without a component, such as the home
            // screen's permission and battery requests, are dropped for good.
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        assertNotNull("no screen was opened from " + from.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** The screen the given one opened, created and resumed. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = nextScreen(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // `setup()` creates, starts and resumes the screen with the same intent the app sent, so
        // its extras are read as in the app.
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        AppStart.settle();
        return activity;
    }
}
