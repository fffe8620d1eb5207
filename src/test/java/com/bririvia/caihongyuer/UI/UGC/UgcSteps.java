/*
 * Helpers that the community and review tests call to drive the app under Robolectric. They log in
 * and open tabs, follow the activities a screen starts, wait for list rows, answer system pickers
 * and results, and read what the in-process server received. Every step that changes the UI ends
 * with AppStart.settle or an idleUntil wait, so the caller's next assertion sees the work done.
 * allowPermissionsAndLocate has to run before a screen that checks permissions or location is
 * started.
 */
package com.bririvia.caihongyuer.UI.UGC;

import static com.bririvia.caihongyuer.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Steps the community tests share: reaching the discover tab, following screens, reading requests. */
public final class UgcSteps {
    /**
     * Holds only static steps, so it is never instantiated.
     */
    private UgcSteps() {
    }

    /** Logs in, starts from the splash and opens the discover tab; returns its page. */
    public static View openDiscoverTab() {
        AppStart.logIn("u100", "tok100");
        HomeActivity home = AppStart.startFromSplash();
        // Tapping the tab only asks the pager to switch, so settle lets the page and its content
        // finish before the page is looked up.
        home.findViewById(R.id.home_content_tab).performClick();
        AppStart.settle();
        return discoverPage(home);
    }

    /** The discover tab's page of the home screen. */
    public static View discoverPage(HomeActivity home) {
        // create_ugc serves only as a view known to sit inside the discover page. The loop climbs
        // from it until the next parent is the ViewPager, so the view returned is the page that
        // the pager holds directly. If create_ugc is absent or has no ViewPager above it, the walk
        // ends in an exception.
        View view = home.findViewById(R.id.create_ugc);
        ViewParent parent = view.getParent();
        while (!(parent instanceof ViewPager)) {
            view = (View) parent;
            parent = view.getParent();
        }
        return view;
    }

    /**
     * The activity that the given one started next, as AppStart.follow builds it; the system's
     * own requests that the home screen makes meanwhile (permissions, battery) are passed over.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Intents with no component (the system's permission and battery requests) are consumed
        // from the queue here. AppStart.follow, which reads the queue next, then meets the
        // expected activity first, and the wait ends only once such an intent is at the head.
        AppStart.idleUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
                next = shadowOf(from).peekNextStartedActivity();
            }
            return next != null;
        });
        return AppStart.follow(from, expected);
    }

    /** The row at the position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        // Waits until the adapter holds the position and then scrolls. It waits again because the
        // layout manager has a view for the position only after the next layout pass.
        AppStart.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        AppStart.idleUntil(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The JSON body of the last request to the path, or an empty object when none came. */
    public static JSONObject lastBody(StandInServer server, String path) {
        try {
            StandInServer.Request request = server.lastRequest(path);
            // A path that was never requested gives an empty object, so a caller's getInt or
            // getString throws JSONException. A body that is not JSON is rethrown unchecked.
            return request == null ? new JSONObject() : new JSONObject(request.body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The person has allowed location, storage and camera, and the phone knows where it is. */
    public static void allowPermissionsAndLocate() {
        // The grant is made on the application's shadow, so every activity built afterwards sees
        // these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider and then reports a single fix at fixed coordinates through it,
        // stamped with the current time.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.17);
        location.setLongitude(121.40);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Hands the result the finished child screen set back to the screen that started it. */
    public static void returnResult(Activity child, Activity parent) {
        // The child must already have called finish. Its own start intent is passed as the
        // request, so the parent's shadow can match it against what the parent started for a
        // result and recover the request code.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppStart.settle();
    }

    /** A photo in the phone's gallery, as the system picker returns it. */
    public static Uri galleryPhoto(String name) throws Exception {
        // Writes an 800×600 JPEG at quality 90 into the app's cache directory and returns a file
        // URI. A repeated name overwrites the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the system picker that the activity opened with the given photo. */
    public static void pick(Activity activity, Uri photo) {
        // Takes the next started intent off the queue, so the picker must be the first thing
        // started since the queue was last drained. It must be a GET_CONTENT request, and it is
        // answered with RESULT_OK and the photo's URI as data.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        AppStart.settle();
    }

    /** The row of the list that shows the text somewhere in it (scrolled into view), or null. */
    public static View rowWithText(RecyclerView list, String text) {
        // Waits only until the list is non-empty, not until it is complete. Each row call scrolls
        // to i, and the count is read again on each pass, so rows are checked in order and the
        // first match wins; when none matches the result is null.
        AppStart.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (hasText(row, text)) {
                return row;
            }
        }
        return null;
    }

    /** Taps the view that shows the text (or the nearest one around it that takes taps). */
    public static void tapText(View root, String text) {
        View view = withText(root, text);
        assertTrue("no \"" + text + "\" on the screen", view != null);
        // Climbs from the view showing the text to the first ancestor with a click listener. If
        // none has one, the top-most View gets the click.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppStart.settle();
    }

    private static boolean hasText(View view, String text) {
        return withText(view, text) != null;
    }
}
