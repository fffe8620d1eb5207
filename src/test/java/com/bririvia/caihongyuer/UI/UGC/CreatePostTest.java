/*
 * Exercises writing a note and asking an expert from the discover tab, as far as the requests the
 * app sends and the screens it closes. Notes gather topics, photos or a video from the gallery and
 * camera screens, and a place, either looked up from the phone's position or picked from a nearby
 * list, before create_post uploads media and posts the content. Questions check the customer's
 * pregnancy details first, show a form dialog when they are missing, and post only once the check
 * passes. Every test waits for the two topics to load before tapping them, and answer() on the
 * shared backend sets up the failure and refusal cases, which the @After reset removes again.
 */
package com.bririvia.caihongyuer.UI.UGC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Writing a note or asking an expert from the discover tab: media, topics, place, upload and post. */
@RunWith(RobolectricTestRunner.class)
public class CreatePostTest {
    /**
     * One backend for the whole class, cleared after each test by resetBackend.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetBackend() {
        backend.server().reset();
    }

    /**
     * Media uploads are recognised as POSTs whose host contains the filter string; counting them
     * checks one upload per photo or video.
     */
    private static List<StandInServer.Request> uploads() {
        return backend.server().requests().stream()
                .filter(r -> "POST".equals(r.method) && r.host.contains("qiniu"))
                .collect(Collectors.toList());
    }

    /**
     * Delegates to UgcSteps with this class's backend, returning the JSON body last sent to the
     * path.
     */
    private static JSONObject lastBody(String path) {
        return UgcSteps.lastBody(backend.server(), path);
    }

    private static CreatePostActivity openCreatePost(HomeActivity home) {
        home.findViewById(R.id.create_ugc).performClick();
        return UgcSteps.follow(home, CreatePostActivity.class);
    }

    /**
     * Permissions and a location are set up before the discover tab opens, so the create screens
     * can look up a place.
     */
    private static HomeActivity home() {
        UgcSteps.allowPermissionsAndLocate();
        // The discover tab's context is the home activity itself, hence the cast.
        return (HomeActivity) UgcSteps.openDiscoverTab().getContext();
    }

    @Test
    public void writeANoteWithPhotosTopicsAndAPlace() throws Exception {
        HomeActivity home = home();
        CreatePostActivity create = openCreatePost(home);
        // the phone's position is looked up and offered as the place
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/map_get_location") != null);
        AppStart.settle();
        assertEquals("徐汇区漕河泾", ((TextView) create.findViewById(R.id.attach_address_name)).getText().toString());

        ((EditText) create.findViewById(R.id.ugc_content_edit_text)).setText("今天带宝宝去公园晒太阳");
        ViewGroup topics = create.findViewById(R.id.post_labels_flex_layout);
        // Topics load asynchronously; tapping before both have arrived would click nothing.
        AppStart.idleUntil(() -> topics.getChildCount() == 2);
        topics.getChildAt(0).performClick();
        // Both topics are chosen; they are later sent in tap order as "21" and "22".
        topics.getChildAt(1).performClick();

        // a photo from the gallery
        ViewGroup media = create.findViewById(R.id.post_media_items_flex_layout);
        // The first media tile opens the choice of gallery or camera.
        media.getChildAt(0).performClick();
        AppStart.settle();
        create.findViewById(R.id.open_gallery).performClick();
        UgcSteps.pick(create, UgcSteps.galleryPhoto("park.jpg"));
        // Each picked item adds one child: 1 becomes 2 here, and 3 after the camera photo.
        assertEquals(2, media.getChildCount());

        // a photo from the camera
        media.getChildAt(media.getChildCount() - 1).performClick();
        AppStart.settle();
        create.findViewById(R.id.open_camera).performClick();
        UgcCameraActivity camera = UgcSteps.follow(create, UgcCameraActivity.class);
        camera.findViewById(R.id.camera_button_card_layout).performClick();
        // The preview sheet has come up once its top sits above the bottom of the camera view.
        AppStart.idleUntil(() -> camera.findViewById(R.id.image_preview_bottom_sheet).getTop() < camera.findViewById(R.id.camera).getHeight());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(camera.findViewById(R.id.image_preview_bottom_sheet)).getState());
        camera.findViewById(R.id.send_image).performClick();
        // Hands the camera screen's result back to the create screen, as onActivityResult would.
        UgcSteps.returnResult(camera, create);
        assertEquals(3, media.getChildCount());

        // another place, picked from the places nearby
        create.findViewById(R.id.attach_address).performClick();
        // The place picker lists nearby places, and row 1 is the park chosen below.
        SearchUgcAddressActivity places = UgcSteps.follow(create, SearchUgcAddressActivity.class);
        RecyclerView nearby = places.findViewById(R.id.recycler_view);
        View park = UgcSteps.row(nearby, 1);
        assertEquals("徐家汇公园", ((TextView) park.findViewById(R.id.address_name)).getText().toString());
        park.performClick();
        // The picked place replaces the one from the location lookup.
        UgcSteps.returnResult(places, create);
        assertEquals("徐家汇公园", ((TextView) create.findViewById(R.id.attach_address_name)).getText().toString());

        create.findViewById(R.id.create_post).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_add_content_v2") != null);
        // Upload tokens are fetched with the logged-in token in the header.
        assertEquals("tok100", backend.server().lastRequest("/common/review/file/imgUpToken").headers.get("token"));
        // Two photos mean two upload requests before the post is sent.
        assertEquals(2, uploads().size());
        JSONObject post = lastBody("/apijson/ugc_add_content_v2");
        assertEquals("今天带宝宝去公园晒太阳", post.getString("content"));
        assertEquals("u100", post.getString("uid"));
        // The topic ids go out as a JSON array of strings, in the order they were tapped.
        assertEquals(new JSONArray().put("21").put("22").toString(), post.getJSONArray("plate").toString());
        assertEquals("徐家汇公园", post.getString("address"));
        // Coordinates are sent as strings, not numbers.
        assertEquals("121.44", post.getString("longitude"));
        assertEquals("31.19", post.getString("latitude"));
        // The images field is itself a JSON string holding an array of uploaded file entries.
        JSONArray images = new JSONArray(post.getString("images"));
        assertEquals(2, images.length());
        assertTrue(images.getJSONObject(0).getString("file").startsWith("https://images.example/"));
        // A photo note has no video field at all.
        assertNull(post.opt("video"));

        AppStart.settle();
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // On success the screen finishes and reports RESULT_OK to whoever opened it.
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
    }

    @Test
    public void writeAVideoNoteFromTheCamera() throws Exception {
        HomeActivity home = home();
        CreatePostActivity create = openCreatePost(home);
        ViewGroup topics = create.findViewById(R.id.post_labels_flex_layout);
        AppStart.idleUntil(() -> topics.getChildCount() == 2);
        // Only the second topic is chosen here, so plate holds just "22".
        topics.getChildAt(1).performClick();

        ViewGroup media = create.findViewById(R.id.post_media_items_flex_layout);
        media.getChildAt(0).performClick();
        AppStart.settle();
        create.findViewById(R.id.open_camera).performClick();
        UgcCameraActivity camera = UgcSteps.follow(create, UgcCameraActivity.class);
        // the recorded clip plays in the preview (three seconds, ready at once)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // holding the button records, letting go stops
        View button = camera.findViewById(R.id.camera_button_card_layout);
        // A long click starts recording and the following click stops it.
        button.performLongClick();
        AppStart.settle();
        button.performClick();
        AppStart.idleUntil(() -> camera.findViewById(R.id.video_preview_bottom_sheet).getTop() < camera.findViewById(R.id.camera).getHeight());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(camera.findViewById(R.id.video_preview_bottom_sheet)).getState());
        camera.findViewById(R.id.send_video).performClick();
        UgcSteps.returnResult(camera, create);
        // one video and no room for more
        assertEquals(View.GONE, media.getChildAt(0).getVisibility());
        assertEquals(2, media.getChildCount());

        create.findViewById(R.id.create_post).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_add_content_v2") != null);
        // A video fetches the video upload token, and there is just one upload.
        assertTrue(backend.server().lastRequest("/common/review/file/videoUpToken") != null);
        assertEquals(1, uploads().size());
        JSONObject post = lastBody("/apijson/ugc_add_content_v2");
        assertEquals(new JSONArray().put("22").toString(), post.getJSONArray("plate").toString());
        JSONArray video = new JSONArray(post.getString("video"));
        assertEquals(1, video.length());
        // The video entry's file is expected on the video host with an .mp4 name.
        assertTrue(video.getJSONObject(0).getString("file").matches("https://videos\\.example/\\w+\\.mp4"));
        // A video note sends no images field.
        assertNull(post.opt("images"));
    }

    @Test
    public void anEmptyNoteIsRefused() throws Exception {
        CreatePostActivity create = openCreatePost(home());
        View send = create.findViewById(R.id.create_post);
        ((EditText) create.findViewById(R.id.ugc_content_edit_text)).setText("没有选话题");
        // Sending before any topic is chosen is stopped with a topic prompt.
        send.performClick();
        assertEquals("请至少选择不超过2个话题", ShadowToast.getTextOfLatestToast());

        ViewGroup topics = create.findViewById(R.id.post_labels_flex_layout);
        AppStart.idleUntil(() -> topics.getChildCount() == 2);
        topics.getChildAt(0).performClick();
        ((EditText) create.findViewById(R.id.ugc_content_edit_text)).setText("   ");
        send.performClick();
        // Text of only spaces counts as empty, and with no media the note is refused.
        assertEquals("请至少发布文字、视频、图片中一种形式的笔记", ShadowToast.getTextOfLatestToast());
        AppStart.settle();
        // Both checks run before any upload token or post request.
        assertNull(backend.server().lastRequest("/apijson/ugc_add_content_v2"));
        assertNull(backend.server().lastRequest("/common/review/file/imgUpToken"));
    }

    @Test
    public void aRefusedNoteCanBeSentAgainWithTheSamePhoto() throws Exception {
        CreatePostActivity create = openCreatePost(home());
        ViewGroup topics = create.findViewById(R.id.post_labels_flex_layout);
        AppStart.idleUntil(() -> topics.getChildCount() == 2);
        topics.getChildAt(0).performClick();
        ((ViewGroup) create.findViewById(R.id.post_media_items_flex_layout)).getChildAt(0).performClick();
        AppStart.settle();
        create.findViewById(R.id.open_gallery).performClick();
        UgcSteps.pick(create, UgcSteps.galleryPhoto("sun.jpg"));

        // The post call returns code 40001 with a message, the refusal case.
        backend.server().answer("/apijson/ugc_add_content_v2", "{\"code\":40001,\"msg\":\"内容审核未通过\"}");
        View send = create.findViewById(R.id.create_post);
        send.performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_add_content_v2") != null);
        AppStart.settle();
        assertEquals("内容审核未通过", ShadowToast.getTextOfLatestToast());
        // After the refusal the button can be pressed again and the screen stays open.
        assertTrue(send.isClickable());
        assertTrue(!create.isFinishing());

        // Removes the refusal answer so the second send gets the normal reply.
        backend.server().reset();
        send.performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_add_content_v2") != null);
        // The resend still carries the one photo picked before the refusal.
        assertEquals(1, new JSONArray(lastBody("/apijson/ugc_add_content_v2").getString("images")).length());
        AppStart.settle();
        assertTrue(create.isFinishing());
    }

    /** The question screen's own pregnancy check (the home screen makes one of its own). */
    private static StandInServer.Request pregnancyCheck() {
        // Takes the first request that matches both path and host, or null if there is none.
        return backend.server().requests().stream()
                .filter(r -> r.path.equals("/common/user/userDepthInfo/checkPregnancyInfo") && r.host.equals("test-api.sample-app.example"))
                .findFirst().orElse(null);
    }

    /**
     * Opens the question screen from the home screen's question button.
     */
    private static CreateQuestionPostActivity openAskAnExpert() {
        HomeActivity home = home();
        home.findViewById(R.id.create_question_ugc).performClick();
        return UgcSteps.follow(home, CreateQuestionPostActivity.class);
    }

    /** Picks the first topic, types the question and sends it while the customer has no pregnancy details. */
    private static void sendWithoutPregnancyDetails(CreateQuestionPostActivity ask, String question) {
        ViewGroup topics = ask.findViewById(R.id.post_labels_flex_layout);
        AppStart.idleUntil(() -> topics.getChildCount() == 2);
        topics.getChildAt(0).performClick();
        ((EditText) ask.findViewById(R.id.ugc_content_edit_text)).setText(question);
        // The check must answer false before the tap so the details form is shown.
        backend.server().answer("/common/user/userDepthInfo/checkPregnancyInfo", "{\"code\":0,\"data\":{\"hasPregnancyInfo\":false}}");
        ask.findViewById(R.id.create_post).performClick();
        // The form counts as shown once a fragment with the tag "SimpleDialog" exists.
        AppStart.idleUntil(() -> ask.getFragmentManager().findFragmentByTag("SimpleDialog") != null);
    }

    @Test
    public void thePregnancyDetailsFormOutlivesATurnOfTheScreen() {
        HomeActivity home = home();
        home.findViewById(R.id.create_question_ugc).performClick();
        // Builds the screen with a controller so it can be recreated later, as a rotation would.
        ActivityController<CreateQuestionPostActivity> screen = Robolectric.buildActivity(
                CreateQuestionPostActivity.class, AppStart.started(home, CreateQuestionPostActivity.class)).setup();
        sendWithoutPregnancyDetails(screen.get(), "孕32周，可以坐飞机吗？");

        // Recreating tears the activity down and builds it again, and the form must survive this
        // as a fragment.
        screen.recreate();
        AppStart.settle();
        // Found again by the same tag, the form's dialog is still showing with its fields.
        Dialog details = ((DialogFragment) screen.get().getFragmentManager().findFragmentByTag("SimpleDialog")).getDialog();
        assertTrue(details.isShowing());
        assertNotNull(details.findViewById(R.id.mums_birthday_layout));
    }

    @Test
    public void askAnExpertAfterGivingThePregnancyDetails() throws Exception {
        CreateQuestionPostActivity ask = openAskAnExpert();
        // without pregnancy details the app asks for them first
        sendWithoutPregnancyDetails(ask, "宝宝八个月，夜里总醒怎么办？");
        Dialog details = ((DialogFragment) ask.getFragmentManager().findFragmentByTag("SimpleDialog")).getDialog();
        assertTrue(details.isShowing());
        View confirm = details.findViewById(R.id.confirm);
        // Confirm stays disabled until a birthday and a gender are both set.
        assertTrue(!confirm.isClickable());
        details.findViewById(R.id.mums_birthday_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the field reads 1993-05-20.
        picker.updateDate(1993, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        assertEquals("1993-05-20", ((TextView) details.findViewById(R.id.mums_birthday)).getText().toString());
        // Choosing the female box gives babyGender 2 in the request.
        details.findViewById(R.id.female_checkbox).performClick();
        assertTrue(confirm.isClickable());
        confirm.performClick();
        // The form closes once the details have been sent.
        AppStart.idleUntil(() -> !details.isShowing());
        JSONObject pregnancy = lastBody("/common/user/userDepthInfo/updatePregnancyInfo");
        assertEquals("1993-05-20", pregnancy.getString("userBirthday"));
        assertEquals(2, pregnancy.getInt("babyGender"));
        // The details are sent with type 3 and the logged-in token.
        assertEquals(3, pregnancy.getInt("type"));
        assertEquals("tok100", backend.server().lastRequest("/common/user/userDepthInfo/updatePregnancyInfo").headers.get("token"));
        // Saving the details does not send the question; it needs another tap.
        assertNull(backend.server().lastRequest("/apijson/ugc_add_content_v3"));

        // asked again, the question goes out
        backend.server().answer("/common/user/userDepthInfo/checkPregnancyInfo", "{\"code\":0,\"data\":{\"hasPregnancyInfo\":true}}");
        ask.findViewById(R.id.create_post).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_add_content_v3") != null);
        JSONObject question = lastBody("/apijson/ugc_add_content_v3");
        // A question goes to the v3 path with isquestion set to 1.
        assertEquals(1, question.getInt("isquestion"));
        assertEquals("宝宝八个月，夜里总醒怎么办？", question.getString("content"));
        // Only the first topic, "21", was chosen in sendWithoutPregnancyDetails.
        assertEquals(new JSONArray().put("21").toString(), question.getJSONArray("plate").toString());
        // The address is still the one found by the location lookup.
        assertEquals("徐汇区漕河泾", question.getString("address"));
        AppStart.settle();
        assertEquals("提问成功", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isFinishing());
    }

    @Test
    public void aQuestionNeedsATopicAndWords() throws Exception {
        CreateQuestionPostActivity ask = openAskAnExpert();
        View send = ask.findViewById(R.id.create_post);
        ((EditText) ask.findViewById(R.id.ugc_content_edit_text)).setText("没有选类型");
        send.performClick();
        // Without a topic the question is refused with its own message.
        assertEquals("请准确选择你提问的类型", ShadowToast.getTextOfLatestToast());

        ViewGroup topics = ask.findViewById(R.id.post_labels_flex_layout);
        AppStart.idleUntil(() -> topics.getChildCount() == 2);
        // one topic only: a second tap moves the choice
        topics.getChildAt(0).performClick();
        topics.getChildAt(1).performClick();
        ((EditText) ask.findViewById(R.id.ugc_content_edit_text)).setText("  ");
        send.performClick();
        // Text of only spaces is refused as well.
        assertEquals("请清晰的描述你当前需要专家解答的问题", ShadowToast.getTextOfLatestToast());
        AppStart.settle();
        // Neither refusal reaches the pregnancy check.
        assertNull(pregnancyCheck());
    }

    @Test
    public void aFailedPregnancyCheckGivesTheButtonBack() throws Exception {
        CreateQuestionPostActivity ask = openAskAnExpert();
        ViewGroup topics = ask.findViewById(R.id.post_labels_flex_layout);
        AppStart.idleUntil(() -> topics.getChildCount() == 2);
        topics.getChildAt(0).performClick();
        ((EditText) ask.findViewById(R.id.ugc_content_edit_text)).setText("孕期可以喝咖啡吗？");
        // The pregnancy check fails with HTTP status 500.
        backend.server().answer("/common/user/userDepthInfo/checkPregnancyInfo", 500, "server error");
        View send = ask.findViewById(R.id.create_post);
        send.performClick();
        // The button is disabled while the check is pending.
        assertTrue(!send.isClickable());
        AppStart.idleUntil(() -> pregnancyCheck() != null);
        AppStart.settle();
        // After the failure the button works again and the spinner is hidden.
        assertTrue(send.isClickable());
        assertEquals(View.INVISIBLE, ask.findViewById(R.id.create_post_spinner).getVisibility());
        // A failed check never posts the question.
        assertNull(backend.server().lastRequest("/apijson/ugc_add_content_v3"));
    }
}
