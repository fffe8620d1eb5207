/*
 * Exercises ChatActivity, opened through ChatWalk from the home screen. A backend rule is shared
 * by the whole class, and its answers and recorded requests are cleared after each test. Each test
 * opens a chat and acts on it through taps, touch events, activity results or a socket push. It
 * then waits with AppStart.idleUntil for the effect to reach the backend's request log, the
 * message list or a toast, and checks requests by path, JSON body, query parameters and headers.
 * Rows are read by adapter position, with position 0 the newest message. Voice tests install the
 * StandInMicrophone shadow through @Config, and media tests grant storage, camera and audio
 * permissions before opening the chat.
 */
package com.bririvia.caihongyuer.UI.Conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.CustomerServiceEvaluationActivity;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.CameraActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Chats opened from home tab 2: text, voice, pictures, older messages, group mentions, service messages, the socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Shared by every test, so each test's custom answers must be undone in resetAnswers.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetAnswers() {
        // Clears custom answers and recorded requests, so lastRequest in the next test only sees
        // its own traffic.
        backend.server().reset();
    }

    private static ChatActivity openChat(int row) {
        return ChatWalk.openChat(row);
    }

    private static View row(ChatActivity chat, int position) {
        return ChatWalk.row(chat, position);
    }

    private static String textAt(ChatActivity chat, int position, int id) {
        // Reads a TextView's text from the row at that position; a row without the id fails with a
        // NullPointerException.
        return ((TextView) row(chat, position).findViewById(id)).getText().toString();
    }

    private static boolean shows(View row, int id) {
        // Returns false when the row has no such view, as for rows of another message type,
        // instead of throwing.
        View view = row.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static int itemCount(ChatActivity chat) {
        // Counts adapter items, which include any loading row as well as messages.
        return ((RecyclerView) chat.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private static MotionEvent touch(int action) {
        // A touch at (10, 10) at the current uptime; every event shares downTime 0.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0);
    }

    private static Uri pictureFile(String name) throws Exception {
        // Writes a real 40 x 30 bitmap into the cache dir and returns its file Uri, so the upload
        // code has actual bytes to read.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static void grantMediaPermissions() {
        // Granted on the application before the chat opens, so the attach and record actions are
        // not blocked by permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void aCustomerServiceChatShowsItsMessagesAndSendsText() throws Exception {
        // CUSTOMER_SERVICE picks the customer-service conversation's row on the home tab.
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        assertEquals("小彩客服", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        // Row 0 holds the newest message of the conversation the backend serves.
        assertEquals("好的，已为您登记，稍后会有专人联系您。", textAt(chat, 0, R.id.chat_message_text));

        EditText input = chat.findViewById(R.id.text_message_edit_text);
        input.setText("请问周末可以接种吗？");
        chat.findViewById(R.id.send_message_button).performClick();
        // The box is emptied after a successful send, while a refused send keeps its text. Waiting
        // for it to empty therefore waits for the server's answer.
        AppStart.idleUntil(() -> input.getText().length() == 0);
        StandInServer.Request sent = backend.server().lastRequest("/conversation/send_text_message");
        // Text messages go out as a JSON body, with the text nested under message and friend_uid
        // beside it.
        JSONObject body = new JSONObject(sent.body);
        assertEquals("请问周末可以接种吗？", body.getJSONObject("message").getString("message_text"));
        assertEquals("crm-1001", body.getString("friend_uid"));
        // The sender's uid travels as a request header, not in the body.
        assertEquals("30001", sent.headers.get("uid"));
        assertEquals("", input.getText().toString());
    }

    @Test
    @Config(shadows = StandInMicrophone.class)
    public void holdToTalkRecordsAndSendsAVoiceMessage() throws Exception {
        // Granted before the chat opens, so the recorder is allowed to start.
        grantMediaPermissions();
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        // Switches the input area to hold-to-talk.
        chat.findViewById(R.id.attach_voice).performClick();
        TextView holdToTalk = chat.findViewById(R.id.start_recording_text_view);
        assertEquals(View.VISIBLE, holdToTalk.getVisibility());

        holdToTalk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Advances looper time past the long-press timeout, which is what starts the recording and
        // shows its animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.voice_recording_animation_view).getVisibility());
        // Looper time also drives SystemClock here, so holding for 3 s of looper time gives the
        // recording a measured length of 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        holdToTalk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        // Lifting the finger hides the animation at once, before the upload finishes.
        assertEquals(View.GONE, chat.findViewById(R.id.voice_recording_animation_view).getVisibility());

        AppStart.idleUntil(() -> backend.server().lastRequest("/conversation/send_voice_message") != null);
        StandInServer.Request upload = backend.server().lastRequest("/conversation/send_voice_message");
        // Duration is sent in milliseconds as a query parameter. It is counted from the long
        // press, not the touch down, so the 3 s hold gives at least 3000 and under 3100.
        long duration = Long.parseLong(upload.queryParameter("duration"));
        assertTrue("about three seconds: " + duration, duration >= 3000 && duration < 3100);
        assertEquals("crm-1001", upload.queryParameter("friend_uid"));
        // The same 256 bytes must appear in the upload body and, below, in the file kept for
        // playback.
        assertEquals(256, upload.body.length());
        AppController app = AppStart.app();
        File kept = new File(app.appFileManager.getSavingDirectory(), "voice-3001.m4a");
        // The file is written off the main thread, so the test waits until its length matches.
        AppStart.idleUntil(() -> kept.length() == 256);
        assertEquals("the sent recording is kept for playback", 256, kept.length());
    }

    @Test
    public void aVoiceMessagePlaysWhenTapped() {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the test can reach the one the tap makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every data source reports 5000 ms, which the row shows as 5' (5000 / 1000 = 5 seconds).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        // Row 10 is the voice message in the served conversation.
        View voice = row(chat, 10);
        TextView duration = voice.findViewById(R.id.voice_message_duration_seconds);
        assertEquals("5'", duration.getText().toString());

        voice.findViewById(R.id.voice_message_view).performClick();
        // Waits until a player exists and reports that it is playing.
        AppStart.idleUntil(() -> !players.isEmpty() && players.get(0).isPlaying());
        assertTrue(players.get(0).isPlaying());
        // The player's source is the voice file's URL on the chat server, not a local copy.
        assertEquals(DataSource.toDataSource("https://testchatapi.app.example:8080/files/voice-2001.m4a"), shadowOf(players.get(0)).getDataSource());
        // The duration label stays visible while the message plays.
        assertEquals(View.VISIBLE, duration.getVisibility());
    }

    @Test
    public void aPictureFromThePickerOrTheCameraIsSent() throws Exception {
        grantMediaPermissions();
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        // Opens the attachment panel; settle lets it show before the gallery entry is tapped.
        chat.findViewById(R.id.attach_media).performClick();
        AppStart.settle();
        chat.findViewById(R.id.open_gallery).performClick();
        // The gallery is started for a result, and its own intent is handed back together with a
        // picked file.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pictureFile("gallery.png")));
        AppStart.idleUntil(() -> backend.server().lastRequest("/conversation/send_image_message") != null);
        StandInServer.Request upload = backend.server().lastRequest("/conversation/send_image_message");
        // The conversation id travels in the query string. The body holds the PNG bytes, whose
        // standard file signature contains the letters PNG.
        assertEquals("c-crm-1", upload.queryParameter("conversation_id"));
        assertTrue(upload.body.contains("PNG"));

        // Clears requests, so the wait below sees only the camera's upload.
        backend.server().reset();
        chat.findViewById(R.id.attach_media).performClick();
        AppStart.settle();
        chat.findViewById(R.id.open_camera).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The camera entry opens the app's own CameraActivity instead of a system camera.
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(pictureFile("camera.png")));
        AppStart.idleUntil(() -> backend.server().lastRequest("/conversation/send_image_message") != null);
        assertTrue(backend.server().lastRequest("/conversation/send_image_message").body.contains("PNG"));
    }

    @Test
    public void aFailedPictureUploadCanBeRetriedOrCancelled() throws Exception {
        grantMediaPermissions();
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        // Every image upload now fails with HTTP 500.
        backend.server().answer("/conversation/send_image_message", 500, "{\"code\":500,\"msg\":\"上传失败\"}");
        int before = itemCount(chat);
        chat.findViewById(R.id.attach_media).performClick();
        AppStart.settle();
        chat.findViewById(R.id.open_gallery).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(pictureFile("failed.png")));
        // The failed picture stays at row 0 and shows retry and cancel buttons.
        AppStart.idleUntil(() -> shows(row(chat, 0), R.id.retry_uploading_image));
        View failed = row(chat, 0);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.cancel_uploading_image).getVisibility());
        // A failed upload adds exactly one row.
        assertEquals(before + 1, itemCount(chat));
        int bubbleWidth = AppStart.app().returnPixelFromDPI(150);
        // Height is the bubble width times 30 / 40 in integer arithmetic; for example, a 150 px
        // bubble is 150 * 30 / 40 = 112 px tall.
        assertEquals("a 40 x 30 picture keeps its shape", bubbleWidth * 30 / 40, failed.findViewById(R.id.chat_message_card).getLayoutParams().height);

        // Back to the default answer, so the retry succeeds.
        backend.server().reset();
        failed.findViewById(R.id.retry_uploading_image).performClick();
        // The server records a request before it answers: wait for the reload's answer to reach the list.
        AppStart.idleUntil(() -> itemCount(chat) == before);
        // The retried picture did reach the server.
        assertNotNull(backend.server().lastRequest("/conversation/send_image_message"));
        // After the retry the list is reloaded, and the failed row no longer adds to the count.
        assertEquals("the retried picture went out and the list was reloaded", before, itemCount(chat));

        // Fails uploads again to exercise the cancel path.
        backend.server().answer("/conversation/send_image_message", 500, "{\"code\":500,\"msg\":\"上传失败\"}");
        chat.findViewById(R.id.attach_media).performClick();
        AppStart.settle();
        chat.findViewById(R.id.open_gallery).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(pictureFile("cancelled.png")));
        AppStart.idleUntil(() -> shows(row(chat, 0), R.id.cancel_uploading_image));
        // Cancelling removes the failed row without uploading, so the count returns to its earlier
        // value.
        row(chat, 0).findViewById(R.id.cancel_uploading_image).performClick();
        AppStart.idleUntil(() -> itemCount(chat) == before);
        assertEquals(before, itemCount(chat));
    }

    @Test
    public void olderMessagesLoadAtTheTopOfTheList() throws Exception {
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        // 21 items are 20 messages plus a loading row at the end. That loading row is what lets
        // the list fetch older messages.
        assertEquals("a full page shows the loading row", 21, itemCount(chat));
        // Clears requests, so the last receive_message seen below is the request for the older
        // page.
        backend.server().reset();
        // The next page answers with a single older text message.
        backend.server().answer("/conversation/receive_message", "{\"code\":0,\"data\":["
                + "{\"message_id\":\"m-00\",\"type\":\"TEXT\",\"sender_uid\":\"crm-1001\",\"sender_type\":\"crm\",\"send_time\":1699990000000,\"message_text\":\"您好，这里是彩虹育儿客服。\"}]}");
        // Reaching row 20, the loading row, is what starts the request for the older page.
        row(chat, 20);
        // Waits until row 20 has turned from the loading row into a text row.
        AppStart.idleUntil(() -> row(chat, 20).findViewById(R.id.chat_message_text) != null);
        JSONObject asked = new JSONObject(backend.server().lastRequest("/conversation/receive_message").body);
        // The older page is requested by a millisecond timestamp under before in the JSON body.
        assertEquals(1699999040000L, asked.getLong("before"));
        // The older message takes row 20, after the first page, because rows run from newest to
        // oldest.
        assertEquals("您好，这里是彩虹育儿客服。", textAt(chat, 20, R.id.chat_message_text));
    }

    @Test
    public void blankOrRefusedTextIsNotSentAway() throws Exception {
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        EditText input = chat.findViewById(R.id.text_message_edit_text);
        // Whitespace only, which counts as blank.
        input.setText("   ");
        chat.findViewById(R.id.send_message_button).performClick();
        AppStart.settle();
        assertNull("blank text is never sent", backend.server().lastRequest("/conversation/send_text_message"));

        // Code 6 refuses the send. The toast shows the app's own failure text, not the server's
        // msg.
        backend.server().answer("/conversation/send_text_message", "{\"code\":6,\"msg\":\"发送失败\"}");
        input.setText("在吗？");
        chat.findViewById(R.id.send_message_button).performClick();
        AppStart.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("消息发送失败", ShadowToast.getTextOfLatestToast());
        assertEquals("a refused message stays in the box", "在吗？", input.getText().toString());
        // The send button can be tapped again after a refusal.
        assertTrue(chat.findViewById(R.id.send_message_button).isClickable());
    }

    @Test
    @Config(shadows = StandInMicrophone.class)
    public void aRecordingDraggedUpIsDiscarded() {
        grantMediaPermissions();
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        chat.findViewById(R.id.attach_voice).performClick();
        TextView holdToTalk = chat.findViewById(R.id.start_recording_text_view);
        holdToTalk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Holds for two seconds, then drags 300 px above the view's top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        holdToTalk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, -300, 0));
        // Dragging up shows the cancel hint and changes the button label to the release-to-cancel
        // text.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.cancel_voice_recording).getVisibility());
        assertEquals("松开手指，取消发送", holdToTalk.getText().toString());
        // Releasing at the same raised point discards the recording instead of sending it.
        holdToTalk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, -300, 0));
        AppStart.settle();
        assertEquals(View.GONE, chat.findViewById(R.id.voice_recording_animation_view).getVisibility());
        assertNull(backend.server().lastRequest("/conversation/send_voice_message"));
        // The label returns to its idle hold-to-talk text.
        assertEquals("按住 说话", holdToTalk.getText().toString());
    }

    @Test
    public void typingAtInAGroupPicksAMemberToMention() throws Exception {
        ChatActivity chat = openChat(ChatWalk.GROUP);
        // The group title adds the member count in brackets.
        assertEquals("宝妈交流群 (3)", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        EditText input = chat.findViewById(R.id.text_message_edit_text);
        // A lone @ typed into the box opens the member picker.
        input.setText("@");
        SelectGroupMemberActivity picker = AppStart.follow(chat, SelectGroupMemberActivity.class);
        RecyclerView members = picker.findViewById(R.id.recycler_view);
        // Two members are listed once the group info arrives; that info is asked for with the
        // group id as a query parameter.
        AppStart.idleUntil(() -> members.getChildCount() == 2);
        assertEquals("g-1", backend.server().lastRequest("/conversation/get_group_chat_info").queryParameter("group_id"));
        assertEquals("宝妈交流群", ((TextView) picker.findViewById(R.id.group_name)).getText().toString());
        View doctor = members.getChildAt(0);
        assertEquals("李医生", ((TextView) doctor.findViewById(R.id.username)).getText().toString());
        // Picking a member finishes the picker with a result.
        doctor.performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are delivered to the chat by hand, under an intent
        // naming the picker.
        shadowOf(chat).receiveResult(new Intent(chat, SelectGroupMemberActivity.class), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The mention is inserted with a space on each side.
        assertEquals(" @李医生 ", input.getText().toString());

        input.append("明天见");
        chat.findViewById(R.id.send_message_button).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/conversation/send_group_text_message") != null);
        JSONObject body = new JSONObject(backend.server().lastRequest("/conversation/send_group_text_message").body);
        assertEquals("g-1", body.getString("group_id"));
        // The sent text loses its leading space: " @name 明天见" goes out as "@name 明天见". The picked
        // member's uid is sent in mention_uids.
        assertEquals("@李医生 明天见", body.getJSONObject("message").getString("message_text"));
        assertEquals("30002", body.getJSONObject("message").getJSONArray("mention_uids").getString(0));
    }

    private static Intent nextScreen(ChatActivity chat, Class<?> expected) {
        // Reads the next started intent without building the screen, and fails if it targets
        // another class.
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void serviceMessagesClaimCouponsAndOpenTheirPages() throws Exception {
        grantMediaPermissions();
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        // Waits for the user data to load, because the coupon claim and the page links below use
        // the customer's token, uid and nickname.
        AppStart.idleUntil(() -> AppStart.app().user_data != null);

        // Row 2 is a coupon card; tapping it claims coupon 501.
        row(chat, 2).findViewById(R.id.chat_message_card).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/product/coupon/record/getCoupon") != null);
        StandInServer.Request claim = backend.server().lastRequest("/serve/product/coupon/record/getCoupon");
        assertEquals(501, new JSONObject(claim.body).getInt("couponId"));
        // The claim sends the stored token as a header.
        assertEquals("token-30001", claim.headers.get("token"));
        AppStart.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("优惠券领取成功，可前往【我的】-【优惠券】中查看及使用", ShadowToast.getTextOfLatestToast());

        row(chat, 3).findViewById(R.id.chat_message_card).performClick();
        // Row 3 opens product details with the product id and this chat's crm id as extras.
        Intent product = nextScreen(chat, ProductDetailsActivity.class);
        assertEquals(2001, product.getIntExtra("productId", 0));
        assertEquals("crm-1001", product.getStringExtra("crm_id"));

        // Row 5 builds a coupon-receive URL from the uid, crm id, message id, nickname and
        // activity id.
        row(chat, 5).findViewById(R.id.chat_message_card).performClick();
        assertEquals("https://app.example/app-web/coupon/receive?uid=30001&crm_id=crm-1001&message_id=m-15&nickname=小雨妈妈&activity_id=301",
                nextScreen(chat, WebViewActivity.class).getStringExtra("url"));

        // Row 7's action button opens a vaccine check-in page carrying its order number.
        row(chat, 7).findViewById(R.id.open_web_action_btn).performClick();
        assertEquals("https://app.example/vaccine-services-web/check-in-step-01?source=1&orderNo=V202311150001",
                nextScreen(chat, WebViewActivity.class).getStringExtra("url"));

        // Row 8 opens the customer-service evaluation screen for this crm id.
        row(chat, 8).findViewById(R.id.chat_message_card).performClick();
        assertEquals("crm-1001", nextScreen(chat, CustomerServiceEvaluationActivity.class).getStringExtra("uid"));

        // Row 9 opens the review page. Only the start of its URL is fixed, and the page title is
        // passed as static_top_part_title.
        row(chat, 9).findViewById(R.id.chat_message_card).performClick();
        Intent review = nextScreen(chat, WebViewActivity.class);
        assertTrue(review.getStringExtra("url").startsWith("https://app.example/app-web/crm-review?jzUserId=30001&messageId=m-11&cussImuid=crm-1001"));
        assertEquals("发表评价", review.getStringExtra("static_top_part_title"));

        // A long press on row 4's image saves it to the public downloads directory.
        row(chat, 4).findViewById(R.id.chat_message_card).performLongClick();
        AppStart.idleUntil(() -> "图片已保存到下载目录".equals(ShadowToast.getTextOfLatestToast()));
        String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list();
        // Exactly one file is expected, and it is the saved .jpg.
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith(".jpg"));
    }

    @Test
    public void aCouponThatCannotBeClaimedSaysWhy() throws Exception {
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        // The claim is refused with code 1 and the server's msg.
        backend.server().answer("/serve/product/coupon/record/getCoupon", "{\"code\":1,\"msg\":\"优惠券已领完\"}");
        View card = row(chat, 2).findViewById(R.id.chat_message_card);
        card.performClick();
        // The card stops taking taps while the claim is in flight and takes them again once the
        // refusal arrives.
        assertFalse(card.isClickable());
        AppStart.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // On a refusal the toast shows the server's msg.
        assertEquals("优惠券已领完", ShadowToast.getTextOfLatestToast());
        assertTrue(card.isClickable());
    }

    @Test
    public void aMessageSentOverTheSocketReachesTheOpenChat() throws Exception {
        ChatActivity chat = openChat(ChatWalk.CUSTOMER_SERVICE);
        // The open chat connects to the push websocket; the test waits both for its HTTP request
        // and for the socket to be accepted.
        AppStart.idleUntil(() -> backend.server().lastRequest("/conversation/on_new_web_push/websocket") != null);
        assertTrue(backend.server().awaitSocket(10, TimeUnit.SECONDS));
        // Reads the receive_message JSON from disk to build the page served after the push.
        JSONObject conversation = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/conversation/receive_message.json")), StandardCharsets.UTF_8));
        // A newer message with a later send_time than the served ones.
        JSONObject newer = new JSONObject().put("message_id", "m-21").put("type", "TEXT").put("sender_uid", "crm-1001")
                .put("sender_type", "crm").put("send_time", 1700003900000L).put("message_text", "已为您预约本周六上午九点。");
        JSONArray messages = new JSONArray().put(newer);
        // Puts the new message first, then the first 19 served ones, so the page stays 20 long
        // with the newest at index 0.
        for (int i = 0; i < 19; i++) {
            messages.put(conversation.getJSONArray("data").get(i));
        }
        // The reload that follows the push gets this page.
        backend.server().answer("/conversation/receive_message", conversation.put("data", messages).toString());

        // The push must reach at least one connected socket.
        assertTrue(backend.server().push("NOTIFICATION_TYPE_NEW_MESSAGE", "{\"conversation_id\":\"c-crm-1\"}") > 0);
        // The pushed conversation id makes the open chat reload, and the new message appears at
        // row 0.
        AppStart.idleUntil(() -> "已为您预约本周六上午九点。".equals(textAt(chat, 0, R.id.chat_message_text)));
        assertEquals("已为您预约本周六上午九点。", textAt(chat, 0, R.id.chat_message_text));
        NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message for the chat that is already open posts no notification.
        assertEquals("the open chat shows it instead of a notification", 0, shadowOf(notifications).getAllNotifications().size());
    }
}
