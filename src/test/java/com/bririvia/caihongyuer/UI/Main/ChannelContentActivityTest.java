/*
 * Exercises ChannelContentActivity by reaching it the way a user does: a logged-in splash start,
 * then the home tab's channel-content shortcut. It checks which tag tab opens selected, how the
 * underline colors follow a tab tap, which tag the content requests carry, and how a refused tag
 * list is shown. One static backend serves both tests, so its server is reset after each.
 */
package com.bririvia.caihongyuer.UI.Main;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelContentActivityTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void reset() {
        // Runs after every test, so an answer(...) override such as the refused tag list in
        // aFailedTagListIsReported never reaches the other test.
        backend.server().reset();
    }

    /** Splash, home, then the home tab's channel-content shortcut. */
    private static ChannelContentActivity openChannelContent() {
        AppStart.logIn("u_20001", "tok_20001");
        AppStart.grantStartRequests();
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.open_channel_content_page).performClick();
        return AppStart.reach(home, ChannelContentActivity.class);
    }

    private static int lineColor(View tab) {
        // The underline color is read from the tab_line background, so this cast throws
        // ClassCastException if that view is given a background that is not a plain ColorDrawable.
        return ((ColorDrawable) tab.findViewById(R.id.tab_line).getBackground()).getColor();
    }

    @Test
    public void channelContentOpensOnTheTagTheHomeTabAsksFor() throws Exception {
        ChannelContentActivity content = openChannelContent();
        RecyclerView list = content.findViewById(R.id.recycler_view);
        // The wait for two rows matters because findViewHolderForAdapterPosition(1) below returns
        // null until the list has laid out its second item.
        AppStart.idleUntil(() -> list.getChildCount() == 2);
        LinearLayout tabs = content.findViewById(R.id.tabs_linear_layout);
        assertEquals(3, tabs.getChildCount());
        assertEquals("孕产育儿", ((TextView) tabs.getChildAt(1).findViewById(R.id.tab_title)).getText().toString());
        // Tab 1 is the tag the home shortcut asked for, so it carries the selected blue underline
        // while tab 0 keeps the accent color.
        assertEquals(AppController.colorBlue.intValue(), lineColor(tabs.getChildAt(1)));
        assertEquals(AppController.colorAccent.intValue(), lineColor(tabs.getChildAt(0)));
        assertEquals("孕产育儿", new JSONObject(backend.server().lastRequest("/social/get_channel_content").body).getString("tag"));
        assertEquals("宝宝第一次发烧怎么办",
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.post_title)).getText().toString());

        tabs.getChildAt(0).performClick();
        // The tap sends a new content request keyed by tag_id instead of tag. The colors are
        // checked only once that request has been seen.
        AppStart.idleUntil(() -> backend.server().lastRequest("/social/get_channel_content").body.contains("\"tag_id\":1"));
        assertEquals(AppController.colorBlue.intValue(), lineColor(tabs.getChildAt(0)));
        assertEquals(AppController.colorAccent.intValue(), lineColor(tabs.getChildAt(1)));
    }

    @Test
    public void aFailedTagListIsReported() {
        // Set before the screen opens, so the very first tag-list request is refused and its msg
        // is what the toast must show.
        backend.server().answer("/social/get_channel_content_tags", "{\"code\":1,\"msg\":\"频道内容暂未开放\"}");
        ChannelContentActivity content = openChannelContent();
        AppStart.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("频道内容暂未开放", ShadowToast.getTextOfLatestToast());
        // With the tag list refused, no tab views are added at all.
        assertEquals(0, ((LinearLayout) content.findViewById(R.id.tabs_linear_layout)).getChildCount());
    }
}
