/*
 * Exercises the note viewers against the class-wide backend: an image question note opened from
 * the feed, a video note with bullet comments, and deep links that open a viewer directly. The
 * tests like a note, post comments and replies, open a reply thread and share, checking each
 * request body through lastBody and the counts and hints on screen. watchBullets hooks the video
 * screen as it starts and records every bullet that enters a lane, so it has to be called before
 * the video is opened. After each test the backend is reset and WeChat is marked as not installed,
 * so only a test that sets it sees WeChat.
 */
package com.bririvia.caihongyuer.UI.UGC;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Reading a note from the feed or a link: likes, comments, replies, reply threads, bullets, share. */
@RunWith(RobolectricTestRunner.class)
public class UgcPostViewerTest {
    /**
     * One backend for the class, reset after every test.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    /**
     * Detail answer for note 103 with one video, no images, 30 likes, 8 comments and islike false;
     * the video test derives 31 and (9) from these.
     */
    private static final String VIDEO_NOTE = "{\"code\":0,\"data\":{\"id\":103,\"content\":\"宝宝学爬的小视频\","
            + "\"user\":{\"imuid\":\"u201\",\"nickname\":\"糖糖妈\",\"headimageurl\":\"https://img.ugc.example/avatar/201.png\"},"
            + "\"plate\":[{\"id\":22,\"name\":\"宝宝辅食\"}],\"thumbcount\":30,\"commentcount\":8,\"islike\":false,"
            + "\"addtime\":\"3天前\",\"address\":\"上海市\",\"images\":[],"
            + "\"video\":[{\"file\":\"https://videos.example/ugc/103.mp4\",\"width\":720,\"height\":1280,\"duration\":15}]}}";

    @After
    public void reset() {
        backend.server().reset();
        // Restores the no-WeChat default that the share test changes.
        StandInWXAPI.setWXAppInstalled(false);
    }

    private static JSONObject lastBody(String path) {
        return UgcSteps.lastBody(backend.server(), path);
    }

    /**
     * Sets the text, then fires the keyboard's send action, which is how a comment is submitted.
     */
    private static void send(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Records each bullet comment as it enters a lane of the video screen ("lane nickname content"):
     * a bullet crosses the screen and leaves it again within ten seconds.
     */
    private static List<String> watchBullets() {
        List<String> bullets = new ArrayList<>();
        // The callbacks act in onActivityStarted, so they must be registered before the video
        // screen is opened.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (activity instanceof UgcVideoPostViewerActivity) {
                    ViewGroup lanes = activity.findViewById(R.id.comment_animations_layout);
                    for (int i = 0; i < lanes.getChildCount(); i++) {
                        // Copies the loop index into a variable the inner listener can capture.
                        int lane = i;
                        ((ViewGroup) lanes.getChildAt(i)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                            @Override
                            public void onChildViewAdded(View parent, View child) {
                                // Nickname and content text are joined with no separator, so any "
                                // : " in the recorded entry comes from the views' own text.
                                bullets.add(lane + " " + text(child, R.id.bullet_nickname) + text(child, R.id.bullet_content));
                            }

                            @Override
                            public void onChildViewRemoved(View parent, View child) {
                            }
                        });
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return bullets;
    }

    @Test
    public void readAQuestionNoteLikeCommentReplyOpenTheThreadAndShare() throws Exception {
        View page = UgcSteps.openDiscoverTab();
        View question = UgcSteps.row(page.findViewById(R.id.recycler_view), 1);
        // Row 1 of the feed is the question note.
        question.performClick();
        UgcImagePostQuestionViewerActivity note = UgcSteps.follow((Activity) page.getContext(), UgcImagePostQuestionViewerActivity.class);
        AppStart.idleUntil(() -> text(note, R.id.ugc_content_text).length() > 0);
        assertEquals("102", lastBody("/apijson/ugc_detail_v2").getString("id"));
        // The shown content carries a question prefix, and the doctor's answer has its own view.
        assertEquals("问题 :  孕28周，晚上腿抽筋怎么办？", text(note, R.id.ugc_content_text));
        assertEquals("孕晚期腿抽筋多与缺钙有关，建议适量补钙，睡前热敷小腿。", text(note, R.id.doctor_ugc_content_text));
        // The picture grid holds the note's two images.
        assertEquals(2, ((ViewGroup) note.findViewById(R.id.ugc_content_pic_grid)).getChildCount());

        // already liked: a tap takes the like back
        note.findViewById(R.id.ugc_like).performClick();
        assertEquals("4", text(note, R.id.ugc_like_amount));
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_thumb") != null);
        assertEquals("0", lastBody("/apijson/ugc_thumb").getString("flag"));
        assertEquals("102", lastBody("/apijson/ugc_thumb").getString("cid"));

        // the comments: a root comment shows three of its four replies and a way to all of them
        RecyclerView comments = note.findViewById(R.id.recycler_view);
        View first = UgcSteps.row(comments, 0);
        assertEquals("我也是，泡脚有用", text(first, R.id.ugc_comment_text));
        ViewGroup replies = first.findViewById(R.id.ugc_comment_replies);
        // Four children: three of the four replies plus a last entry that shows the total and
        // leads to all of them.
        assertEquals(4, replies.getChildCount());
        assertEquals("共4条回复>", ((TextView) replies.getChildAt(3)).getText().toString());

        EditText field = note.findViewById(R.id.ugc_create_comment_edit_text);
        send(field, "谢谢医生");
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_comment_v2") != null);
        JSONObject comment = lastBody("/apijson/ugc_comment_v2");
        assertEquals("102", comment.getString("cid"));
        // A comment on the note itself goes out with pid "0".
        assertEquals("0", comment.getString("pid"));
        assertEquals("谢谢医生", comment.getString("content"));
        AppStart.settle();
        // After the answer is handled, the comment count shows (2) and the input field is emptied.
        assertEquals("(2)", text(note, R.id.ugc_comment_amount));
        assertEquals("", field.getText().toString());

        // a tap on a comment answers it
        backend.server().reset();
        UgcSteps.row(comments, 0).performClick();
        // Tapping a comment turns the field's hint into a reply to that comment's author.
        assertEquals("回复豆豆妈:", field.getHint().toString());
        send(field, "我也试试");
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_comment_v2") != null);
        // A reply to a root comment carries its id, 501, as pid and no reply_id.
        assertEquals("501", lastBody("/apijson/ugc_comment_v2").getString("pid"));
        assertFalse(lastBody("/apijson/ugc_comment_v2").has("reply_id"));

        // the whole thread, where a reply answers one person
        UgcSteps.row(comments, 0).findViewById(R.id.ugc_comment_replies).performClick();
        UgcCommentViewerActivity thread = UgcSteps.follow(note, UgcCommentViewerActivity.class);
        assertEquals("我也是，泡脚有用", text(thread, R.id.ugc_comment_text));
        RecyclerView all = thread.findViewById(R.id.recycler_view);
        View answer = UgcSteps.row(all, 1);
        assertEquals("501", lastBody("/apijson/ugc_get_comment_children").getString("id"));
        assertEquals(4, all.getAdapter().getItemCount());
        // Row 1 of the thread answers another person and shows that person's name before its text.
        assertEquals("回复小鱼: 不客气", text(answer, R.id.ugc_comment_text));
        answer.performClick();
        EditText threadField = thread.findViewById(R.id.ugc_create_comment_edit_text);
        // Tapping that answer sets the hint to reply to the answer's author, not to the root
        // comment's author.
        assertEquals("回复豆豆妈:", threadField.getHint().toString());
        // Cleared again so the wait below sees only the thread reply.
        backend.server().reset();
        send(threadField, "同意");
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_comment_v2") != null);
        JSONObject reply = lastBody("/apijson/ugc_comment_v2");
        assertEquals("102", reply.getString("cid"));
        assertEquals("501", reply.getString("pid"));
        // The thread reply keeps pid 501 and also sends reply_id u203 and ppid 512.
        assertEquals("u203", reply.getString("reply_id"));
        assertEquals("512", reply.getString("ppid"));
        // Sending in the thread fetches the children again.
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_get_comment_children") != null);

        // sharing to a WeChat chat opens WeChat
        StandInWXAPI.setWXAppInstalled(true);
        note.findViewById(R.id.share).performClick();
        AppStart.settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(note.findViewById(R.id.share_post_bottom_sheet)).getState());
        note.findViewById(R.id.share_wechat_chat).performClick();
        // The activity start may come later, so the test waits until one is queued.
        AppStart.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent wechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
    }

    @Test
    public void watchAVideoNoteWithBulletCommentsLikeAndComment() throws Exception {
        View page = UgcSteps.openDiscoverTab();
        // The detail answer is replaced before the tap so the video viewer loads VIDEO_NOTE.
        backend.server().answer("/apijson/ugc_detail_v2", VIDEO_NOTE);
        // Called before the tap, so the lane listeners are attached when the video screen starts.
        List<String> bullets = watchBullets();
        UgcSteps.row(page.findViewById(R.id.recycler_view), 2).performClick();
        UgcVideoPostViewerActivity video = UgcSteps.follow((Activity) page.getContext(), UgcVideoPostViewerActivity.class);
        AppStart.idleUntil(() -> "糖糖妈".equals(text(video, R.id.nickname_1)));
        assertEquals("103", lastBody("/apijson/ugc_detail_v2").getString("id"));
        assertEquals("糖糖妈", text(video, R.id.nickname_1));
        assertEquals("宝宝学爬的小视频", text(video, R.id.ugc_content_text));

        // the bullet comments run across the video, one lane each
        AppStart.idleUntil(() -> bullets.size() == 2);
        assertEquals("103", lastBody("/apijson/ugc_get_bullet").getString("id"));
        assertEquals("0 豆豆妈 : 好可爱", bullets.get(0));
        assertEquals("1 米粒 : 爬得真快", bullets.get(1));

        video.findViewById(R.id.ugc_like).performClick();
        // islike is false, so the tap raises 30 to 31 at once and sends flag "1".
        assertEquals("31", text(video, R.id.ugc_like_amount));
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_thumb") != null);
        assertEquals("1", lastBody("/apijson/ugc_thumb").getString("flag"));

        send(video.findViewById(R.id.ugc_create_comment_edit_text), "太可爱了");
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_comment_v2") != null);
        assertEquals("103", lastBody("/apijson/ugc_comment_v2").getString("cid"));
        AppStart.settle();
        // One new comment on top of VIDEO_NOTE's 8 shows (9).
        assertEquals("(9)", text(video, R.id.ugc_comment_amount));

        // without WeChat the share says so
        video.findViewById(R.id.share).performClick();
        AppStart.settle();
        video.findViewById(R.id.share_wechat_moments).performClick();
        AppStart.settle();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNoteLinkOpensItsViewer() throws Exception {
        AppStart.logIn("u100", "tok100");
        // The link scheme resolves through the package manager: ugc_post opens the image/question
        // viewer and ugc_video the video viewer.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("caihongyuer://ugc_post?id=101"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(UgcImagePostQuestionViewerActivity.class.getName(), target.activityInfo.name);
        Intent videoLink = new Intent(Intent.ACTION_VIEW, Uri.parse("caihongyuer://ugc_video?id=103"));
        assertEquals(UgcVideoPostViewerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(videoLink, 0).activityInfo.name);

        // Started straight from the link, the viewer asks for the detail with the id from the
        // query, 101, and the logged-in uid.
        UgcImagePostQuestionViewerActivity note = Robolectric.buildActivity(UgcImagePostQuestionViewerActivity.class, link).setup().get();
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_detail_v2") != null);
        assertEquals("101", lastBody("/apijson/ugc_detail_v2").getString("id"));
        assertEquals("u100", lastBody("/apijson/ugc_detail_v2").getString("uid"));
        assertFalse(note.isFinishing());
    }

    @Test
    public void aNoteThatCannotBeLoadedClosesItsViewer() throws Exception {
        AppStart.logIn("u100", "tok100");
        // Any detail answer with code 404 and a message makes the viewer finish and show that
        // message as a toast.
        backend.server().answer("/apijson/ugc_detail_v2", "{\"code\":404,\"msg\":\"笔记已被删除\"}");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("caihongyuer://ugc_post?id=999"));
        UgcImagePostQuestionViewerActivity note = Robolectric.buildActivity(UgcImagePostQuestionViewerActivity.class, link).setup().get();
        AppStart.idleUntil(note::isFinishing);
        assertTrue(note.isFinishing());
        assertEquals("笔记已被删除", ShadowToast.getTextOfLatestToast());
    }
}
