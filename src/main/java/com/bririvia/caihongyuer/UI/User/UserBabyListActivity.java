/*
 * Shows the user's babies as a vertical list of inflated rows, fetched with a token request and
 * rebuilt in full on each load. onCreate wires the views and calls refreshBabyList, whose success
 * callback passes the returned array to addBabyList. The swipe gesture, a RESULT_OK return from
 * the create/edit screen and a successful delete all go back through refreshBabyList. Each row's
 * edit button opens that screen with the baby's JSON, and its delete button asks for confirmation
 * before deleteBaby posts the id. The babyList field records whether any list has loaded yet,
 * which decides how a failed fetch is handled.
 */
package com.bririvia.caihongyuer.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.IosConfirmDialog;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserBabyListActivity extends AppCompatActivity {
    private SwipeRefreshLayout swipeLayout;
    private AppController appController;
    private LinearLayout babyListLinearLayout;
    private View no_babies_layout;
    /**
     * Last array handed to addBabyList; it stays null until the first successful load, and the
     * error path of refreshBabyList uses that null to leave the screen instead of showing nothing.
     */
    private JSONArray babyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_baby_list);
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(v -> {
                onBackPressed();
            });

            findViewById(R.id.confirm).setOnClickListener(v -> {
                try {
                    // No bundle is passed, so the create/edit screen opens without existing data;
                    // onActivityResult reloads on any RESULT_OK whatever the request code.
                    appController.openActivityForResult(this, CreateOrEditBabyActivity.class, 10, null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            });

            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
            babyListLinearLayout = (LinearLayout) findViewById(R.id.baby_linear_layout);
            no_babies_layout = findViewById(R.id.no_babies_layout);
            // Pull-to-refresh and the first load share one method, so opening the screen makes a
            // single request.
            swipeLayout.setOnRefreshListener(this::refreshBabyList);
            refreshBabyList();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Sends an empty JSON body; on success the response's "data" array replaces every row, while
     * on a server-side failure a toast shows its "msg" and the current rows stay.
     */
    private void refreshBabyList() {
        try {
            String url = "https://test-api.babyhealth.example/common/user/userBaby/frontList";
            JSONObject jsonObject = new JSONObject();
            appController.getTokenUserAction(url, jsonObject, (status) -> {
                // The spinner is stopped before parsing, so a JSON exception thrown from
                // addBabyList still leaves it off.
                swipeLayout.setRefreshing(false);
                if (status.succes) {
                    addBabyList(status.data.getJSONArray("data"));
                } else {
                    //print error message returned from server side
                    Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(status.data);
                }
            }, error -> {
                error.printStackTrace();
                appController.onUniversalError(error, null);
                // Transport error: with nothing loaded yet the screen closes; once a list exists
                // the old rows stay and only the spinner stops.
                if (babyList == null) {
                    onBackPressed();
                } else {
                    swipeLayout.setRefreshing(false);
                }
            });

            // The spinner is switched on after the request call returns; the callbacks above are
            // what switch it off.
            swipeLayout.setRefreshing(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Existing row views are removed first, so repeated refreshes never duplicate rows. A row gets
     * the red dot when its name, gender or birthday is missing or its vaccineBook holds fewer than
     * two entries; e.g. gender 2, name and birthday set, vaccineBook of length 1 gives female
     * icons with the dot visible. An entry without a "vaccineBook" array throws, and the rows
     * after it are not added.
     */
    private void addBabyList(JSONArray babies) throws Exception {
        babyList = babies;
        LayoutInflater inflater = LayoutInflater.from(this);
        babyListLinearLayout.removeAllViews();
        for (int i = 0; i < babies.length(); i++) {
            // Each row's listeners capture this object, so edit and delete act on that row's own
            // data.
            JSONObject baby = babies.getJSONObject(i);
            View item = inflater.inflate(R.layout.baby_list_item, babyListLinearLayout, false);
            item.findViewById(R.id.edit_baby_info).setOnClickListener(v -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("data", baby.toString());
                    appController.openActivityForResult(this, CreateOrEditBabyActivity.class, 10, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            item.findViewById(R.id.delete_baby_info).setOnClickListener(v -> {
                try {
                    // Deletion runs only from the confirm callback, the cancel callback being
                    // null; the delete button v is passed on so it can be disabled while the
                    // request runs.
                    IosConfirmDialog.showDialog(this, false, null, "确定要删除该宝宝信息吗？", "确定", "取消", () -> {
                        deleteBaby(baby, v);
                    }, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            TextView title = item.findViewById(R.id.baby_name);

            boolean completedOn = false;
            //name
            if (baby.opt("name") instanceof String && ((String) baby.opt("name")).length() > 0){
                title.setText(baby.optString("name"));
            }else{
                title.setText("");
                completedOn = true;
            }

            ImageView genderImageView = item.findViewById(R.id.baby_gender);
            ImageView babyProfilePic = item.findViewById(R.id.baby_icon);
            //gender
            if (baby.optInt("gender", 0) == 1 || baby.optInt("gender", 0) == 2) {
                genderImageView.setImageResource(baby.optInt("gender") == 1 ? R.drawable.baby_gender_male : R.drawable.baby_gender_female);
                babyProfilePic.setImageResource(baby.optInt("gender") == 1 ? R.drawable.baby_boy_avatar : R.drawable.baby_girl_avatar);
            } else {
                genderImageView.setImageBitmap(null);
                babyProfilePic.setImageResource(R.drawable.baby_gender_unknown);
                completedOn = true;
            }

            //birthday
            if (baby.opt("birthday") instanceof String && ((String) baby.opt("birthday")).length() > 0){
                appController.setTextOnTextView(item, R.id.baby_birthday, "宝宝生日：" + baby.optString("birthday"));
            }else{
                appController.setTextOnTextView(item, R.id.baby_birthday, "");
                completedOn = true;
            }

            //whether redDot is needed
            JSONArray vaccineBook = baby.getJSONArray("vaccineBook");
            if (vaccineBook.length() < 2){
                completedOn = true;
            }
            item.findViewById(R.id.edit_baby_info_red_dot).setVisibility(completedOn ? View.VISIBLE : View.INVISIBLE);
            babyListLinearLayout.addView(item);
        }
        //show no babies layout
        no_babies_layout.setVisibility(babies.length() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other result codes leave the rows as they are.
        if (resultCode == RESULT_OK) {
            try {
                refreshBabyList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts {"id": ...} with the baby's id. The button is made unclickable straight after the call
     * and both callbacks make it clickable again, so it can't be tapped again mid-request. On
     * success the whole list is refetched rather than the row removed locally.
     */
    private void deleteBaby(JSONObject baby, View view) throws Exception {
        appController.postJsonTokenUserAction("https://test-api.babyhealth.example/common/user/userBaby/delete", (new JSONObject()).put("id", baby.opt("id")), (status) -> {
            view.setClickable(true);
            if (status.succes) {
                refreshBabyList();
            } else {
                //print error message returned from server side
                Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                System.out.println(status.data);
            }
        }, e -> {
            e.printStackTrace();
            appController.onUniversalError(e, null);
            view.setClickable(true);
        });
        view.setClickable(false);
    }
}
