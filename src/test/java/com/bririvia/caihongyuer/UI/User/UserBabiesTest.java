/*
 * Robolectric tests for the baby list and its edit screens: adding a baby with name, gender,
 * birthday and two vaccination booklet photos, editing one baby and deleting another, and the
 * checks that stop incomplete saves. Child activities are found with AppStart.started or reach and
 * built from that same intent. Results are handed back by hand through returnResult, so the
 * starter's result handling runs. What the app sent is read from StandInBackend's recorded
 * requests, which are reset after each test.
 */
package com.bririvia.caihongyuer.UI.User;

import static com.bririvia.caihongyuer.AppStart.requestsTo;
import static com.bririvia.caihongyuer.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My babies, adding one with the photos of its vaccination booklet, editing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class UserBabiesTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        backend.server().reset();
    }

    private static UserBabyListActivity openBabies() {
        HomeActivity home = AppStart.startOnProfileTab("u100", "t100");
        home.findViewById(R.id.profile_open_my_baby).performClick();
        UserBabyListActivity babies = AppStart.reach(home, UserBabyListActivity.class);
        // The default list answer has two babies, and waiting for both rows lets later lookups by
        // name find them.
        AppStart.idleUntil(() -> ((LinearLayout) babies.findViewById(R.id.baby_linear_layout)).getChildCount() == 2);
        return babies;
    }

    /** The row of the baby list that shows this name. */
    private static View babyRow(UserBabyListActivity babies, String name) {
        LinearLayout list = babies.findViewById(R.id.baby_linear_layout);
        View view = withText(list, name);
        assertNotNull(name + " is not listed", view);
        // Climbs from the text's view to the list's direct child, which is the whole row, so the
        // buttons in that row can then be found by id.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Hands the result the finished activity set to the activity that started it for a result. */
    private static void returnResult(Activity finished, Activity starter, Intent startedFor) {
        // The request intent must be the one the starter started for a result so that its request
        // code is found. The result code and result intent are whatever the finished activity set.
        ShadowActivity shadow = shadowOf(finished);
        assertTrue(finished.isFinishing());
        shadowOf(starter).receiveResult(startedFor, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Answers the system picker the booklet screen started for this slot with a picture file. */
    private static void pickPhoto(EditBabyVaccineImageActivity booklet, int slot, File picture) {
        // Each slot has its own attach button, and the picker's request code must equal the slot
        // number, 1 or 2.
        booklet.findViewById(slot == 1 ? R.id.attach_baby_vaccine_1 : R.id.attach_baby_vaccine_2).performClick();
        AppStart.settle();
        ShadowActivity.IntentForResult picker = null;
        // Drains every intent started for a result and keeps the last GET_CONTENT one, since other
        // intents may be started before it.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(booklet).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_GET_CONTENT.equals(next.intent.getAction())) {
                picker = next;
            }
        }
        assertNotNull("no picker was opened", picker);
        assertEquals(slot, picker.requestCode);
        shadowOf(booklet).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppStart.settle();
    }

    @Test
    public void addABabyWithTheBookletPhotos() throws Exception {
        // A temporary copy of a bundled drawable gives the picker a real PNG file to return.
        File picture = File.createTempFile("booklet", ".png");
        Files.copy(Paths.get("src/main/res/drawable/attach_baby_vaccine_1.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        UserBabyListActivity babies = openBabies();
        // The first baby's red dot is hidden and the second's is shown.
        assertEquals(View.INVISIBLE, babyRow(babies, "王小宝").findViewById(R.id.edit_baby_info_red_dot).getVisibility());
        assertEquals(View.VISIBLE, babyRow(babies, "王二宝").findViewById(R.id.edit_baby_info_red_dot).getVisibility());

        babies.findViewById(R.id.confirm).performClick();
        Intent createIntent = AppStart.started(babies, CreateOrEditBabyActivity.class);
        // The create screen is built from the intent the list started, so returnResult can later
        // match it.
        CreateOrEditBabyActivity create = Robolectric.buildActivity(CreateOrEditBabyActivity.class, createIntent).setup().get();
        assertEquals("添加宝宝信息", ((TextView) create.findViewById(R.id.title)).getText().toString());
        ((EditText) create.findViewById(R.id.baby_name)).setText("王三宝");
        create.findViewById(R.id.female_checkbox).performClick();
        create.findViewById(R.id.baby_birthday_layout).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 shows as 03 in the birthday text.
        datePicker.updateDate(2024, 2, 5);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        assertEquals("2024-03-05", ((TextView) create.findViewById(R.id.baby_birthday)).getText().toString());

        create.findViewById(R.id.attach_baby_vaccine_info).performClick();
        Intent bookletIntent = AppStart.started(create, EditBabyVaccineImageActivity.class);
        EditBabyVaccineImageActivity booklet = Robolectric.buildActivity(EditBabyVaccineImageActivity.class, bookletIntent).setup().get();
        AppStart.settle();
        ShadowDialog.getLatestDialog().dismiss(); // the how-to picture shown to a first upload
        pickPhoto(booklet, 1, picture);
        pickPhoto(booklet, 2, picture);
        // The second delete button appears once slot 2 holds a photo.
        assertEquals(View.VISIBLE, booklet.findViewById(R.id.delete_2).getVisibility());

        booklet.findViewById(R.id.confirm).performClick();
        // Confirming the booklet sends one fakeData request. The reward dialog follows, and
        // closing it leaves the booklet screen finishing, which returnResult checks.
        AppStart.idleUntil(() -> requestsTo(backend, "/common/user/userBaby/fakeData") == 1);
        AppStart.settle();
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals("上传疫苗本奖励：疫苗预约立减券", ((TextView) reward.findViewById(R.id.baby_coupon_name)).getText().toString());
        reward.findViewById(R.id.close_dialog).performClick();
        returnResult(booklet, create, bookletIntent);
        // The success toast comes from the create screen's handling of the booklet result.
        assertEquals("疫苗本上传成功", ShadowToast.getTextOfLatestToast());

        create.findViewById(R.id.confirm).performClick();
        AppStart.idleUntil(create::isFinishing);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/common/user/userBaby/edit").body);
        assertEquals("王三宝", sent.getString("name"));
        // The female checkbox is sent as gender 2.
        assertEquals(2, sent.getInt("gender"));
        assertEquals("2024-03-05", sent.getString("birthday"));
        // A new baby is sent with no id, while an edit sends the existing id.
        assertFalse(sent.has("id"));
        JSONArray book = sent.getJSONArray("vaccineBook");
        assertEquals(2, book.length());
        assertTrue(book.getString(1), book.getString(1).startsWith("https://img.babyhealth.example/"));
        // Counts POST requests to the upload host, one for each booklet photo.
        int uploads = 0;
        for (StandInServer.Request request : backend.server().requests()) {
            if (request.host.endsWith("qiniup.com") && "POST".equals(request.method)) {
                uploads++;
            }
        }
        assertEquals(2, uploads);

        returnResult(create, babies, createIntent);
        // Returning the create result reloads the list, which makes a second frontList request.
        AppStart.idleUntil(() -> requestsTo(backend, "/common/user/userBaby/frontList") == 2);
        assertEquals(2, requestsTo(backend, "/common/user/userBaby/frontList"));
    }

    @Test
    public void editAndDeleteABaby() throws Exception {
        UserBabyListActivity babies = openBabies();
        babyRow(babies, "王小宝").findViewById(R.id.edit_baby_info).performClick();
        CreateOrEditBabyActivity edit = AppStart.reach(babies, CreateOrEditBabyActivity.class);
        assertEquals("编辑宝宝信息", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        EditText name = edit.findViewById(R.id.baby_name);
        assertEquals("王小宝", name.getText().toString());
        name.setText("王大宝");
        edit.findViewById(R.id.confirm).performClick();
        AppStart.idleUntil(edit::isFinishing);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/common/user/userBaby/edit").body);
        // The edit sends the existing id and keeps both booklet entries it was loaded with.
        assertEquals(601, sent.getInt("id"));
        assertEquals("王大宝", sent.getString("name"));
        assertEquals(2, sent.getJSONArray("vaccineBook").length());

        babyRow(babies, "王二宝").findViewById(R.id.delete_baby_info).performClick();
        AppStart.settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除该宝宝信息吗？", ((TextView) confirm.findViewById(R.id.ios_confirm_dialog_message)).getText().toString());
        confirm.findViewById(R.id.ios_confirm_dialog_ok).performClick();
        // Deleting reloads the list, and the delete body carries the second baby's id.
        AppStart.idleUntil(() -> requestsTo(backend, "/common/user/userBaby/frontList") == 2);
        assertEquals(602, new JSONObject(backend.server().lastRequest("/common/user/userBaby/delete").body).getInt("id"));
    }

    @Test
    public void missingBabyDetailsAreAskedFor() {
        AppStart.logIn("u100", "t100");
        CreateOrEditBabyActivity create = Robolectric.buildActivity(CreateOrEditBabyActivity.class).setup().get();
        // The name is checked before the birthday.
        create.findViewById(R.id.confirm).performClick();
        assertEquals("请填写宝宝昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.baby_name)).setText("王三宝");
        create.findViewById(R.id.confirm).performClick();
        assertEquals("请选择宝宝生日", ShadowToast.getTextOfLatestToast());

        // Back with details unsaved opens a confirm dialog instead of finishing. Its cancel button
        // discards and finishes, and nothing is sent.
        create.onBackPressed();
        AppStart.settle();
        assertFalse(create.isFinishing());
        Dialog discard = ShadowDialog.getLatestDialog();
        assertEquals("您尚未完善或保存宝宝信息", ((TextView) discard.findViewById(R.id.ios_confirm_dialog_message)).getText().toString());
        discard.findViewById(R.id.ios_confirm_dialog_cancel).performClick();
        assertTrue(create.isFinishing());
        assertEquals(null, backend.server().lastRequest("/common/user/userBaby/edit"));

        // A booklet screen given a single URL in its data extra refuses confirm until there is a
        // second photo.
        EditBabyVaccineImageActivity booklet = Robolectric.buildActivity(EditBabyVaccineImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditBabyVaccineImageActivity.class)
                        .putExtra("data", "[\"https://img.babyhealth.example/a.jpg\"]")).setup().get();
        booklet.findViewById(R.id.confirm).performClick();
        assertEquals("请上传第二张接种记录", ShadowToast.getTextOfLatestToast());

        // a baby that the list answers without a birthday is asked for one when saved
        backend.server().answer("/common/user/userBaby/frontList", "{\"code\":0,\"data\":["
                + "{\"id\":601,\"name\":\"王小宝\",\"gender\":1,\"birthday\":\"2023-03-15\",\"vaccineBook\":[]},"
                + "{\"id\":603,\"name\":\"王三宝\",\"gender\":1,\"birthday\":\"\",\"vaccineBook\":[]}]}");
        // openBabies still waits for two rows, and the canned list also has two.
        UserBabyListActivity babies = openBabies();
        babyRow(babies, "王三宝").findViewById(R.id.edit_baby_info).performClick();
        CreateOrEditBabyActivity edit = AppStart.reach(babies, CreateOrEditBabyActivity.class);
        // Older toasts are cleared, so the check sees only the toast from this save.
        ShadowToast.reset();
        edit.findViewById(R.id.confirm).performClick();
        AppStart.settle();
        assertEquals("请选择宝宝生日", ShadowToast.getTextOfLatestToast());
        assertEquals(null, backend.server().lastRequest("/common/user/userBaby/edit"));
    }
}
