/*
 * Drives the message center through Robolectric against a class-wide backend rule. One test
 * reaches the notice list from the splash screen and the home messages tab, opens one notice and
 * deletes another. The other test starts the activity directly to check a refused delete and an
 * empty list. Both tests rely on the default list answer yielding three rows.
 */
package com.bririvia.caihongyuer.UI.Main;

import static com.bririvia.caihongyuer.UI.Main.VaccineKnowledgeTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {
    /**
     * A single backend is shared by every test in the class, so anything one test changes on it
     * must be undone in tearDown.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        // Runs after every test so that answers overridden with answer() in one test don't carry
        // into the next.
        backend.server().reset();
    }

    @Test
    public void listsOpensAndDeletesNotices() throws Exception {
        AppStart.logIn("30001", "token-30001");
        AppStart.grantStartRequests();
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_messages_tab).performClick();
        AppStart.settle();
        home.findViewById(R.id.message_center).performClick();
        MessageCenterNotificationActivity center = AppStart.reach(home, MessageCenterNotificationActivity.class);
        RecyclerView list = center.findViewById(R.id.recycler_view);
        // Rows are filled asynchronously, so the test waits for all three before indexing children
        // 0 and 1.
        AppStart.idleUntil(() -> list.getChildCount() == 3);
        assertNotNull(viewWithText(list, "九价HPV疫苗到货通知"));
        // The second notice has no subtitle, so its subtitle view is GONE rather than left empty.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.msg_center_subtitle).getVisibility());

        list.getChildAt(0).findViewById(R.id.item_view).performClick();
        AppWikiPlayer wiki = AppStart.reach(center, AppWikiPlayer.class);
        // The wiki player gets the notice's target id and push id as string extras.
        assertEquals("9002", wiki.getIntent().getStringExtra("id"));
        assertEquals("p-7101", wiki.getIntent().getStringExtra("pushid"));

        list.getChildAt(1).findViewById(R.id.delete).performClick();
        AppStart.idleUntil(() -> list.getChildCount() == 2);
        // The delete request names the removed notice by its numeric id, 7102 for row 1; the next
        // line shows that row was the HPV arrival notice.
        assertEquals(7102, new JSONObject(backend.server().lastRequest("/common/message/userAppPushMessage/delete").body).getInt("id"));
        assertNull(viewWithText(list, "九价HPV疫苗到货通知"));
        // Two notices remain, so the empty-state view stays hidden.
        assertEquals(View.GONE, center.findViewById(R.id.no_results_found_ui).getVisibility());
    }

    @Test
    public void aRefusedDeleteKeepsTheNoticeAndAnEmptyListSaysSo() {
        // Every delete now gets code 1; the screen should toast the server's msg and keep the row.
        backend.server().answer("/common/message/userAppPushMessage/delete", "{\"code\":1,\"msg\":\"消息不存在\"}");
        // Built directly, with no login or splash, using the backend's default list answer.
        MessageCenterNotificationActivity center = Robolectric.buildActivity(MessageCenterNotificationActivity.class).setup().get();
        RecyclerView list = center.findViewById(R.id.recycler_view);
        AppStart.idleUntil(() -> list.getChildCount() == 3);
        list.getChildAt(2).findViewById(R.id.delete).performClick();
        AppStart.idleUntil(() -> "消息不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("消息不存在", ShadowToast.getTextOfLatestToast());
        // The refused delete leaves all three rows in place.
        assertEquals(3, list.getChildCount());

        // A list answer with total 0 and an empty dataList must switch on the empty-state view.
        backend.server().answer("/common/message/userAppPushMessage/list", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"total\":0,\"dataList\":[]}}");
        MessageCenterNotificationActivity empty = Robolectric.buildActivity(MessageCenterNotificationActivity.class).setup().get();
        AppStart.idleUntil(() -> empty.findViewById(R.id.no_results_found_ui).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_results_found_ui).getVisibility());
    }
}
