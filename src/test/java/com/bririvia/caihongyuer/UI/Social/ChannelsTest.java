/*
 * Covers the social pages: channel profiles, the channel store, articles with likes and shares,
 * and comments. Many tests reach a page the way a user does, from splash through the home tab's
 * channel-content list, using AppStart.reach or started to take the next screen. Others build a
 * page straight from an Intent that carries the same extras the feed or an article row would send.
 * Lists fill with a delay, so item and loaded wait until the wanted rows exist before a test reads
 * them. Every test runs logged in as u_20001, and reset clears the shared backend and marks the WX
 * app as not installed.
 */
package com.bririvia.caihongyuer.UI.Social;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.UI.Main.ChannelContentActivity;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @Before
    public void logIn() {
        // Runs before each test, so pages built directly, without splash, start signed in too.
        AppStart.logIn("u_20001", "tok_20001");
    }

    @After
    public void reset() {
        backend.server().reset();
        StandInWXAPI.setWXAppInstalled(false);
    }

    /** Splash, home, then the home tab's channel-content shortcut. */
    private static ChannelContentActivity openChannelContent() {
        // Needed before startFromSplash; tests that build a page directly skip it.
        AppStart.grantStartRequests();
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.open_channel_content_page).performClick();
        ChannelContentActivity content = AppStart.reach(home, ChannelContentActivity.class);
        RecyclerView list = content.findViewById(R.id.recycler_view);
        // The content list fills with a delay; returning only once a row exists lets callers click
        // item 0 right away.
        AppStart.idleUntil(() -> list.getChildCount() > 0);
        return content;
    }

    /**
     * Waits until the holder at position is bound, because findViewHolderForAdapterPosition
     * returns null for a row not laid out yet, then returns its item view.
     */
    private static View item(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        AppStart.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads back which drawable resource an ImageView shows, so icon state can be compared with
     * R.drawable ids.
     */
    private static int imageRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Goes from the first article's organisation row to the channel page, waiting for its posts.
     */
    private static ChannelProfileViewer openChannelFromArticle() {
        ChannelContentActivity content = openChannelContent();
        item(content, R.id.recycler_view, 0).findViewById(R.id.post_org_layout).performClick();
        return loaded(AppStart.reach(content, ChannelProfileViewer.class));
    }

    /** The channel page as an article's organisation row opens it. */
    private static ChannelProfileViewer openChannel(String channelId) {
        // Built straight from the Intent, so no splash or start grants are involved.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelProfileViewer.class).putExtra("channel_id", channelId);
        return loaded(Robolectric.buildActivity(ChannelProfileViewer.class, intent).setup().get());
    }

    /**
     * A page counts as loaded once its post list has a child. A page that fails and finishes never
     * gets there, so the failing page below is built without this.
     */
    private static ChannelProfileViewer loaded(ChannelProfileViewer channel) {
        AppStart.idleUntil(() -> ((RecyclerView) channel.findViewById(R.id.recycler_view)).getChildCount() > 0);
        return channel;
    }

    /** The article page as a feed's article tile opens it. */
    private static Intent articleFromFeed() {
        // cid 501 is the article, channel_id is its channel, and subscribed is true.
        return new Intent(RuntimeEnvironment.getApplication(), ImagePostContentActivity.class)
                .putExtra("cid", "501").putExtra("channel_id", "ch_1001").putExtra("subscribed", true);
    }

    /**
     * Reads the channel_ids array of the last subscription update; callers that compare its text
     * with equals depend on its order.
     */
    private static JSONArray sentChannelIds() throws Exception {
        return new JSONObject(backend.server().lastRequest("/social/update_my_channel_subscriptions").body).getJSONArray("channel_ids");
    }

    @Test
    public void channelWithPostsMessagesTheCompany() throws Exception {
        ChannelProfileViewer channel = openChannelFromArticle();

        // Opened from the article, the channel page asks for ch_1001 and shows its header, a
        // rating of 4.5 within 0.01, and two posts.
        assertEquals("ch_1001", backend.server().lastRequest("/social/get_channel_with_posts").queryParameter("channel_id"));
        assertEquals("彩虹妇幼门诊", text(channel, R.id.channel_name));
        assertEquals("1.23万", text(channel, R.id.channel_crm_amount));
        assertEquals("860", text(channel, R.id.channel_orders_mount));
        assertEquals("020-88886666", text(channel, R.id.channel_institution_tel));
        assertEquals(4.5f, ((RatingBar) channel.findViewById(R.id.recommendation_level_rating_bar)).getRating(), 0.01f);
        assertEquals(2, ((RecyclerView) channel.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("孕早期饮食需要注意什么", text(item(channel, R.id.recycler_view, 0), R.id.post_title));
        assertEquals("40", text(item(channel, R.id.recycler_view, 1), R.id.post_likes_amount));

        ImageView message = channel.findViewById(R.id.message_channel);
        // For this subscribed organisation channel the header button is the message icon. Clicking
        // it calls message_channel and opens ChatActivity with the reply's data as a JSON string
        // in the data extra.
        assertEquals(R.drawable.message_channel, imageRes(message));
        message.performClick();
        Intent chat = AppStart.started(channel, ChatActivity.class);
        assertEquals("ch_1001", new JSONObject(backend.server().lastRequest("/conversation/message_channel").body).getString("channel_id"));
        JSONObject chatData = new JSONObject(chat.getStringExtra("data"));
        // conversation_id and friend_name come back from the message_channel reply.
        assertEquals("conv_ch_1001", chatData.getString("conversation_id"));
        assertEquals("彩虹妇幼客服", chatData.getString("friend_name"));
    }

    @Test
    public void subscribeAndUnsubscribeAChannel() throws Exception {
        // Reads the get_channel_with_posts JSON from stubs/data and changes only the channel: id
        // ch_1002, organisation type, not subscribed. That id is then opened directly.
        JSONObject body = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/data/social/get_channel_with_posts.json")), StandardCharsets.UTF_8));
        body.getJSONObject("data").getJSONObject("channel").put("channel_id", "ch_1002").put("channel_type", "organisation").put("subscribed", false);
        backend.server().answer("/social/get_channel_with_posts", body.toString());
        ChannelProfileViewer channel = openChannel("ch_1002");
        ImageView button = channel.findViewById(R.id.message_channel);
        // An unsubscribed channel shows the subscribe icon instead of the message icon.
        assertEquals(R.drawable.un_subscribe_to_channel, imageRes(button));

        button.performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/social/update_my_channel_subscriptions") != null);
        AppStart.settle();
        // The update sends the whole list: the two existing subscriptions with ch_1002 appended.
        // The icon flips and the page sets RESULT_OK.
        assertEquals("[\"ch_1001\",\"ch_1003\",\"ch_1002\"]", sentChannelIds().toString());
        assertEquals(R.drawable.subscribed_to_channel, imageRes(button));
        assertEquals(Activity.RESULT_OK, shadowOf(channel).getResultCode());

        button.performClick();
        // The second click unsubscribes. The wait counts requests, because lastRequest alone
        // cannot tell the second call from the first; then the list comes without ch_1002 and the
        // subscribe icon is back.
        AppStart.idleUntil(() -> countRequests("/social/update_my_channel_subscriptions") == 2);
        AppStart.settle();
        assertEquals("[\"ch_1001\",\"ch_1003\"]", sentChannelIds().toString());
        assertEquals(R.drawable.un_subscribe_to_channel, imageRes(button));
    }

    @Test
    public void aPersonChannelWithoutOrganisationInfoShowsItsPosts() throws Exception {
        JSONObject body = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/data/social/get_channel_with_posts.json")), StandardCharsets.UTF_8));
        // A person channel with organisation_info removed still lists its 2 posts, and its button
        // shows the subscribed icon instead of the message icon the organisation showed.
        JSONObject person = body.getJSONObject("data").getJSONObject("channel").put("channel_type", "person");
        person.remove("organisation_info");
        backend.server().answer("/social/get_channel_with_posts", body.toString());
        ChannelProfileViewer channel = openChannelFromArticle();
        assertEquals(2, ((RecyclerView) channel.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(R.drawable.subscribed_to_channel, imageRes(channel.findViewById(R.id.message_channel)));
    }

    @Test
    public void aChannelThatFailsToLoadClosesAndAnOfflineServiceSaysSo() throws Exception {
        ChannelProfileViewer channel = openChannel("ch_1001");
        // message_channel answers code 1: the page toasts that the service is offline, starts no
        // chat, and leaves the button clickable.
        backend.server().answer("/conversation/message_channel", "{\"code\":1,\"msg\":\"no crm online\"}");
        channel.findViewById(R.id.message_channel).performClick();
        AppStart.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("客官，该机构客服暂不在线", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(channel).getNextStartedActivity());
        assertTrue(channel.findViewById(R.id.message_channel).isClickable());

        // This overload also sets HTTP status 500. The page is built without loaded(), because it
        // closes instead of showing posts.
        backend.server().answer("/social/get_channel_with_posts", 500, "{\"code\":500,\"msg\":\"error\"}");
        ChannelProfileViewer failed = Robolectric.buildActivity(ChannelProfileViewer.class,
                new Intent(RuntimeEnvironment.getApplication(), ChannelProfileViewer.class).putExtra("channel_id", "ch_1001")).setup().get();
        AppStart.idleUntil(failed::isFinishing);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void chooseChannelSubscriptionsInTheStoreAndViewAll() throws Exception {
        // Built directly; one subscribed and two other channels come back. The save button starts
        // at alpha 0.3 while nothing has changed.
        ChannelStoreActivity store = Robolectric.buildActivity(ChannelStoreActivity.class).setup().get();
        RecyclerView others = store.findViewById(R.id.all_channels_recycler_view);
        AppStart.idleUntil(() -> others.getChildCount() == 2);
        assertEquals(1, ((RecyclerView) store.findViewById(R.id.subscribed_channels_recycler_view)).getChildCount());
        View save = store.findViewById(R.id.subscribe_to_channels_button);
        assertEquals(0.3f, save.getAlpha(), 0.01f);
        assertEquals("宝宝疫苗课堂", text(item(store, R.id.all_channels_recycler_view, 0), R.id.channel_name));

        // Ticking one channel raises save to full alpha. View more then passes 2 channel_ids, the
        // one already subscribed plus the one just ticked.
        item(store, R.id.all_channels_recycler_view, 0).findViewById(R.id.subscribed_confirm_imageview).performClick();
        assertEquals(1f, save.getAlpha(), 0.01f);
        store.findViewById(R.id.view_more).performClick();
        Intent next = AppStart.started(store, ViewAllChannelsActivity.class);
        assertEquals(2, next.getStringArrayListExtra("channel_ids").size());
        // The view-all page lists 4 channels. Ticking the fourth and saving sends ch_1001, ch_1002
        // and ch_1005 but not ch_1004, checked with contains so order does not matter, and the
        // page finishes with RESULT_OK.
        ViewAllChannelsActivity all = Robolectric.buildActivity(ViewAllChannelsActivity.class, next).setup().get();
        AppStart.idleUntil(() -> ((RecyclerView) all.findViewById(R.id.recycler_view)).getChildCount() == 4);
        ImageView tick = item(all, R.id.recycler_view, 3).findViewById(R.id.subscribed_confirm_imageview);
        assertEquals(R.drawable.ic_confirm_inactive, imageRes(tick));
        tick.performClick();
        assertEquals(R.drawable.ic_confirm_active, imageRes(tick));
        all.findViewById(R.id.subscribe_to_channels_button).performClick();
        AppStart.idleUntil(all::isFinishing);
        String sent = sentChannelIds().toString();
        assertTrue(sent, sent.contains("ch_1001") && sent.contains("ch_1002") && sent.contains("ch_1005"));
        assertFalse(sent, sent.contains("ch_1004"));
        assertEquals(Activity.RESULT_OK, shadowOf(all).getResultCode());

        // Feeding that RESULT_OK back to the store closes the store with RESULT_OK as well.
        shadowOf(store).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
    }

    @Test
    public void aFailedSubscriptionUpdateLetsTheStoreTryAgain() {
        // The update fails with code 1. Save is unclickable while the request runs and clickable
        // again after the failure, and the store stays open.
        backend.server().answer("/social/update_my_channel_subscriptions", "{\"code\":1,\"msg\":\"busy\"}");
        ChannelStoreActivity store = Robolectric.buildActivity(ChannelStoreActivity.class).setup().get();
        AppStart.idleUntil(() -> ((RecyclerView) store.findViewById(R.id.all_channels_recycler_view)).getChildCount() == 2);
        item(store, R.id.all_channels_recycler_view, 1).findViewById(R.id.subscribed_confirm_imageview).performClick();
        View save = store.findViewById(R.id.subscribe_to_channels_button);
        save.performClick();
        assertFalse(save.isClickable());
        AppStart.idleUntil(save::isClickable);
        assertTrue(save.isClickable());
        assertFalse(store.isFinishing());
    }

    private static ImagePostContentActivity openArticle() {
        // Goes from the content list's first row to its article page and waits until the
        // organisation name is filled.
        ChannelContentActivity content = openChannelContent();
        item(content, R.id.recycler_view, 0).performClick();
        ImagePostContentActivity article = AppStart.reach(content, ImagePostContentActivity.class);
        AppStart.idleUntil(() -> text(article, R.id.post_org_name).length() > 0);
        return article;
    }

    /**
     * Opens the share sheet and taps the chat target, both found on the page itself.
     */
    private static void shareOnWechatChat(Activity activity) {
        activity.findViewById(R.id.post_share).performClick();
        activity.findViewById(R.id.share_wechat_chat).performClick();
    }

    @Test
    public void readLikeAndShareAnArticle() throws Exception {
        ImagePostContentActivity article = openArticle();
        // The article loads by cid 501, renders its body into the WebView through
        // loadDataWithBaseURL, and also asks getOrgSubscriptionInfo about organisation 3001.
        assertEquals("501", backend.server().lastRequest("/apijson/org_content").queryParameter("cid"));
        assertEquals("孕早期饮食需要注意什么", text(article, R.id.post_title_1));
        assertTrue(shadowOf((WebView) article.findViewById(R.id.post_content_webview)).getLastLoadDataWithBaseURL().data.contains("叶酸"));
        assertEquals("彩虹妇幼门诊", text(article, R.id.post_org_name));
        assertEquals("3001", backend.server().lastRequest("/social/getOrgSubscriptionInfo").queryParameter("org_id"));
        assertEquals("12", text(article, R.id.post_likes_amount));

        article.findViewById(R.id.post_likes).performClick();
        // Liking sends flag 1 for cid 501, and the count goes from 12 to 13 with the red icon.
        AppStart.idleUntil(() -> text(article, R.id.post_likes_amount).equals("13"));
        JSONObject like = new JSONObject(backend.server().lastRequest("/apijson/org_content_thumb").body);
        assertEquals("501", like.getString("cid"));
        assertEquals(1, like.getInt("flag"));
        assertEquals(R.drawable.ic_like_red_bold, imageRes(article.findViewById(R.id.post_like_image)));

        shareOnWechatChat(article);
        // While the WX app counts as not installed, sharing only toasts; after it is marked
        // installed, the same taps start WXEntryActivity.
        AppStart.idleUntil(() -> "您还没有安装微信".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        StandInWXAPI.setWXAppInstalled(true);
        shareOnWechatChat(article);
        AppStart.started(article, WXEntryActivity.class);
    }

    @Test
    public void aVideoArticleOpenedAsAnImageOneIsRedirectedThenLikedAndShared() throws Exception {
        // A type 2 post with flag 1 and 40 likes, given as the reply to the image article page.
        JSONObject video = new JSONObject().put("id", 502).put("type", 2).put("title", "新生儿抚触操视频教学")
                .put("intro", "跟着护士学抚触").put("video", "https://video.clinic.example/post/502.mp4")
                .put("img", "https://img.clinic.example/post/502.jpg").put("flag", 1).put("thumbcount", 40)
                .put("commentcount", 5).put("orginazation_id", 3001);
        backend.server().answer("/apijson/org_content", new JSONObject().put("code", 0).put("data", video).toString());
        ImagePostContentActivity image = Robolectric.buildActivity(ImagePostContentActivity.class, articleFromFeed()).setup().get();
        // Seeing type 2, the image page starts VideoPostContentActivity, passes channel_id on, and
        // finishes itself.
        AppStart.idleUntil(image::isFinishing);
        Intent redirect = AppStart.started(image, VideoPostContentActivity.class);
        assertEquals("ch_1001", redirect.getStringExtra("channel_id"));

        VideoPostContentActivity player = Robolectric.buildActivity(VideoPostContentActivity.class, redirect).setup().get();
        // the page refreshes the post from the server before it is liked
        AppStart.idleUntil(() -> countRequests("/apijson/org_content") == 2 && text(player, R.id.post_org_name).length() > 0);
        AppStart.settle();
        assertEquals("新生儿抚触操视频教学", text(player, R.id.post_title));
        assertEquals("40", text(player, R.id.post_likes_amount));
        // Flag 1 came back, so tapping unlikes: flag 0 is sent, and the count drops from 40 to 39
        // with the gray icon.
        player.findViewById(R.id.post_likes).performClick();
        AppStart.idleUntil(() -> text(player, R.id.post_likes_amount).equals("39"));
        assertEquals(0, new JSONObject(backend.server().lastRequest("/apijson/org_content_thumb").body).getInt("flag"));
        assertEquals(R.drawable.ic_like_gray_bold, imageRes(player.findViewById(R.id.post_like_image)));

        StandInWXAPI.setWXAppInstalled(true);
        shareOnWechatChat(player);
        // Sharing from the video page works the same way once the WX app is installed.
        AppStart.started(player, WXEntryActivity.class);
    }

    @Test
    public void readCommentsAndWriteOneButNotAnEmptyOne() throws Exception {
        ImagePostContentActivity article = openArticle();
        // The comments page lists 2 comments and hides its empty view.
        article.findViewById(R.id.post_comments).performClick();
        PostCommentsActivity comments = AppStart.reach(article, PostCommentsActivity.class);
        AppStart.idleUntil(() -> ((RecyclerView) comments.findViewById(R.id.recycler_view)).getChildCount() == 2);
        assertEquals("很实用，谢谢医生", text(item(comments, R.id.recycler_view, 0), R.id.comment_text));
        assertEquals("乐乐妈", text(item(comments, R.id.recycler_view, 0), R.id.comment_username));
        assertEquals(View.GONE, comments.findViewById(R.id.no_results_found_ui).getVisibility());

        comments.findViewById(R.id.write_a_comment).performClick();
        Intent write = AppStart.started(comments, CreateCommentActivity.class);
        CreateCommentActivity create = Robolectric.buildActivity(CreateCommentActivity.class, write).setup().get();
        // Publishing with nothing typed toasts, and text of spaces alone sends no comment request
        // at all.
        create.findViewById(R.id.publish_comment).performClick();
        assertEquals("请先输入您的评论再提交", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.publish_comment_edit_text)).setText("   ");
        create.findViewById(R.id.publish_comment).performClick();
        AppStart.settle();
        assertNull(backend.server().lastRequest("/apijson/org_content_comment"));

        ((EditText) create.findViewById(R.id.publish_comment_edit_text)).setText("写得很清楚，收藏了");
        // A real comment is sent with cid 501 and a nickname, and the page finishes with
        // RESULT_OK.
        create.findViewById(R.id.publish_comment).performClick();
        AppStart.idleUntil(create::isFinishing);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/apijson/org_content_comment").body);
        assertEquals("写得很清楚，收藏了", sent.getString("comment"));
        assertEquals("501", sent.getString("cid"));
        assertEquals("小雨妈妈", sent.getString("nickname"));
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        // Counting before the result lets the check prove exactly one list reload after the
        // comments page gets RESULT_OK.
        int loads = countRequests("/apijson/org_content_commentlist");
        shadowOf(comments).receiveResult(write, Activity.RESULT_OK, null);
        AppStart.idleUntil(() -> countRequests("/apijson/org_content_commentlist") > loads);
        assertEquals(loads + 1, countRequests("/apijson/org_content_commentlist"));
    }

    /**
     * Counts every recorded request on this path, for checks that need the number of calls rather
     * than just the last one.
     */
    private static int countRequests(String path) {
        int n = 0;
        for (StandInServer.Request r : backend.server().requests()) {
            if (r.path.equals(path)) n++;
        }
        return n;
    }

    @Test
    public void noCommentsYetAndAFailedCommentCanBeSentAgain() {
        // An empty comment list and a failing comment reply, both set before the page is built.
        backend.server().answer("/apijson/org_content_commentlist", "{\"code\":0,\"data\":[]}");
        backend.server().answer("/apijson/org_content_comment", "{\"code\":1,\"msg\":\"评论过于频繁\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCommentsActivity.class).putExtra("cid", "501");
        PostCommentsActivity comments = Robolectric.buildActivity(PostCommentsActivity.class, intent).setup().get();
        // With no comments, the page shows its empty view with its own message.
        AppStart.idleUntil(() -> comments.findViewById(R.id.no_results_found_ui).getVisibility() == View.VISIBLE);
        assertEquals("还没有评论哦", text(comments, R.id.no_result_text));

        comments.findViewById(R.id.write_a_comment).performClick();
        CreateCommentActivity create = AppStart.reach(comments, CreateCommentActivity.class);
        ((EditText) create.findViewById(R.id.publish_comment_edit_text)).setText("请问几周开始补钙？");
        View publish = create.findViewById(R.id.publish_comment);
        // The wait is on clickability, so publish is off while the request runs. The failed send
        // toasts the failed string and turns publish back on, and the page stays open so the text
        // can be sent again.
        publish.performClick();
        AppStart.idleUntil(publish::isClickable);
        assertEquals(create.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, publish.getVisibility());
        assertFalse(create.isFinishing());
    }
}
