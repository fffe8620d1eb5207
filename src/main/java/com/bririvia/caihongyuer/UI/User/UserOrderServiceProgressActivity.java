/*
 * Shows service progress from a JSON array passed as a string in the "data" intent extra. onCreate
 * turns each array element into a card through addProgressData. That method draws the element's
 * verification_items as numbered steps, coloured by status and hightlight_index, and labels the
 * card in progress or completed. Each step's customer-care button stays invisible until
 * getGroupConversationsForView asks the server for conversations by organisation id. Matched
 * buttons then open ChatActivity through openConversation, and unmatched ones are removed.
 * appController and service_progress_items are set in onCreate and must be ready before any card
 * is added.
 */
package com.bririvia.caihongyuer.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.Utility.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOrderServiceProgressActivity extends AppCompatActivity {
    private AppController appController;
    private JSONArray serviceProgress;
    private LinearLayout service_progress_items;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_service_progress);
        try {
            // Set before the data check and the loop, because addProgressData needs it for pixel
            // sizes and the customer-care clicks.
            appController = (AppController)getApplication();
            if(getIntent().getExtras() == null || !getIntent().getExtras().containsKey("data")){
                onBackPressed();
                return;
            }
            // A string that is not a JSON array, or an element that is not an object, throws into
            // the catch below, which closes the screen. Cards added before the failure stay in
            // place while the activity finishes.
            serviceProgress = new JSONArray(getIntent().getExtras().getString("data"));
            findViewById(R.id.back).setOnClickListener((v) -> {onBackPressed();});
            service_progress_items = (LinearLayout) findViewById(R.id.service_progress_items);

            for(int i = 0  ; i< serviceProgress.length() ; i++) {
                addProgressData(serviceProgress.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Forces the view visible on every call and returns it, so callers can adjust it further.
     */
    private TextView setTextOnTextView(View parentLayout, int id, String str, int color) {
        TextView textView = parentLayout.findViewById(id);
        textView.setTextColor(color);
        textView.setText(str);
        textView.setVisibility(TextView.VISIBLE);
        return textView;

    }
    private void addProgressData(JSONObject progress) throws Exception {
        // Inflated with no parent, then added with explicit 10dp margins on every side before its
        // contents are filled.
        View progressItem = LayoutInflater.from(this).inflate(R.layout.order_service_progress_item, null);
        progressItem.findViewById(R.id.verification_item_message_company).setOnClickListener(v -> {
            appController.tryMessagingCompany(UserOrderServiceProgressActivity.this, v);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int side_margin = appController.returnPixelFromDPI(10);
        params.setMargins(side_margin, side_margin, side_margin, side_margin);
        service_progress_items.addView(progressItem, params);
        // verification_items and hightlight_index are required. getJSONArray and getInt throw
        // without them, and the exception reaches onCreate's catch.
        JSONArray verificationItems = progress.getJSONArray("verification_items");
        System.out.println(verificationItems);
        int highlightIndex = progress.getInt("hightlight_index");
        LinearLayout verification_linear_layout = (LinearLayout) progressItem.findViewById(R.id.verification_items);
        // Set when any step has status 0 or 2, and later picks the card's status label.
        boolean inProgress = false;
        boolean first_item_done = false;
        TextView vaccine_service_status_text = progressItem.findViewById(R.id.vaccine_service_status_text);
        // Pairs each step's customer-care view with its organization_id, so a single server
        // request serves the whole card.
        List<Pair<View, Integer>> messagePairList = new ArrayList<>();
        // A highlight index of -1 gives the card badge a blue background and gray titles. Any
        // other value gives a light gray badge at 40% opacity with lighter titles, and that badge
        // returns to full opacity only under the check at the end of the method.
        if(highlightIndex == -1) {
            progressItem.findViewById(R.id.progress_line_layout).setAlpha(1);
            progressItem.findViewById(R.id.progress_num).setBackgroundResource(R.drawable.blue_background_13_dp);
            ((TextView)progressItem.findViewById(R.id.progress_title)).setTextColor(AppController.colorGray);
            ((TextView)progressItem.findViewById(R.id.progress_subtitle)).setTextColor(AppController.colorGray);
            progressItem.findViewById(R.id.progress_title_layout).setAlpha(1);
        } else {
            progressItem.findViewById(R.id.progress_line_layout).setAlpha(1);
            progressItem.findViewById(R.id.progress_num).setBackgroundResource(R.drawable.light_gray_background_cornered_13_dp);
            progressItem.findViewById(R.id.progress_num).setAlpha(0.4f);
            ((TextView)progressItem.findViewById(R.id.progress_title)).setTextColor(AppController.colorLightGray_grayer);
            ((TextView)progressItem.findViewById(R.id.progress_subtitle)).setTextColor(AppController.colorLightGray_grayer);
            progressItem.findViewById(R.id.progress_title_layout).setAlpha(1);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for(int i = 0 ; i < verificationItems.length() ; i++) {
            JSONObject verificationItem = verificationItems.getJSONObject(i);
            View verificationLayout = inflater.inflate(R.layout.pay_progress_message_verification_item, null);
            int status = verificationItem.getInt("status");
            int verification_item_title_color, verification_item_org_name_color, verification_item_default_str_color, verification_item_num_color;
            // Only two effects of this branch last: inProgress, and the 40% dimming of a
            // non-highlighted step's details. The colour variables are reassigned right after it.
            if(status == 0 || status == 2) {
                //当前进行
                verification_item_num_color = AppController.colorBlue;
                inProgress = true;
                if(highlightIndex != i) {
                    verification_item_title_color = AppController.colorBlue;
                    verification_item_org_name_color = AppController.colorBlue;
                    verification_item_default_str_color = AppController.colorGray;
                    verificationLayout.findViewById(R.id.verification_item_details_layout).setAlpha(0.4f);
                } else {
                    verification_item_title_color = AppController.colorBlue;
                    verification_item_org_name_color = AppController.colorBlue;
                    verification_item_default_str_color = AppController.colorGray;
                }
            } else if (status == 1) {
                //已完成
                verification_item_title_color = AppController.colorBlue;
                verification_item_org_name_color = AppController.colorLightGray_grayer;
                verification_item_default_str_color = AppController.colorLightGray_grayer;
                verification_item_num_color = AppController.colorLightGray_grayer;
            } else {
                //未开始
                verification_item_title_color = AppController.colorGray;
                verification_item_org_name_color = AppController.colorLightGray_grayer;
                verification_item_default_str_color = AppController.colorLightGray_grayer;
                verification_item_num_color = AppController.colorLightGray_grayer;
            }

            // The colours actually applied depend only on whether this item is the highlighted, active one
            if(i == highlightIndex && status == 0) {
                verification_item_title_color = AppController.colorGray;
                verification_item_org_name_color = AppController.colorGray;
                verification_item_default_str_color = AppController.colorLightGray_grayer;
            } else {
                verification_item_title_color = AppController.colorLightGray_grayer;
                verification_item_org_name_color = AppController.colorLightGray_grayer;
                verification_item_default_str_color = AppController.colorLightGray_grayer;
            }
            setTextOnTextView(verificationLayout, R.id.verification_item_title, verificationItem.optString("title"), verification_item_title_color);
            int heightModefier = 0;
            // The hospital row shows only for a non-empty string. A number, JSON null or "" hides
            // it.
            if(verificationItem.opt("organization_name") != null && verificationItem.opt("organization_name") instanceof String && verificationItem.optString("organization_name").length() > 0) {
                setTextOnTextView(verificationLayout, R.id.verification_item_org_name, "接种医院：" + verificationItem.optString("organization_name"), verification_item_org_name_color).setVisibility(TextView.VISIBLE);
                heightModefier += appController.returnPixelFromDPI(15);
            } else {
                verificationLayout.findViewById(R.id.verification_item_org_name).setVisibility(TextView.GONE);
                heightModefier -= appController.returnPixelFromDPI(15);
            }
            TextView verification_item_default_str = setTextOnTextView(verificationLayout, R.id.verification_item_default_str, "接种时间供参考，具体以接种机构给您的时间为准。", AppController.colorLightGray_grayer);

            View verification_item_customer_care = verificationLayout.findViewById(R.id.verification_item_customer_care);
            // organization_id must be present and parse as an int. Otherwise toString on null or
            // parseInt throws, and the exception leaves this method for onCreate's catch.
            messagePairList.add(new Pair<>(verification_item_customer_care, Integer.parseInt(verificationItem.opt("organization_id").toString())));
            // INVISIBLE keeps the button's space until the server reply shows it or sets it GONE.
            verification_item_customer_care.setVisibility(View.INVISIBLE);

            // Any string counts as a date, even an empty one. Otherwise the row asks the user to
            // contact customer care for an appointment, and the reference-time note is hidden.
            if(verificationItem.opt("appointment_date") != null && verificationItem.opt("appointment_date") instanceof String) {
                setTextOnTextView(verificationLayout, R.id.verification_item_appointment_date, "接种时间：" + verificationItem.optString("appointment_date"), verification_item_org_name_color).setVisibility(TextView.VISIBLE);
                verification_item_default_str.setVisibility(TextView.VISIBLE);
                heightModefier += appController.returnPixelFromDPI(15);
            } else {
                setTextOnTextView(verificationLayout, R.id.verification_item_appointment_date, "接种时间：请联系客服做接种预约", verification_item_org_name_color);
                verification_item_default_str.setVisibility(TextView.GONE);
                heightModefier -= appController.returnPixelFromDPI(15);
            }

            // Steps are numbered from 2, so index 0 shows "2". The badge is blue only for the
            // highlighted step with status 0.
            TextView verification_item_num = setTextOnTextView(verificationLayout, R.id.verification_item_num, Integer.toString(i + 2), AppController.colorAccent);
            verification_item_num.setBackgroundResource(i == highlightIndex && status==0 ? R.drawable.blue_background_13_dp : R.drawable.light_gray_background_cornered_13_dp);
            View verification_item_num_line = verificationLayout.findViewById(R.id.verification_item_num_line);
            if(heightModefier != 0) {
                LinearLayout.LayoutParams tempParams = (LinearLayout.LayoutParams) verification_item_num_line.getLayoutParams();
                tempParams.height = heightModefier + appController.returnPixelFromDPI(85);
                verification_item_num_line.setLayoutParams(tempParams);
            }

            // Only index 0, as the highlighted step with status 0, sets first_item_done, and every
            // other step resets it. So it ends true only when that step is the sole entry in
            // verification_items.
            if(status == 0 && highlightIndex == i) {
                if(i == 0) {
                    first_item_done = true;
                }
            } else {
                verification_item_num.setAlpha(0.4f);
                first_item_done = false;
            }
            // Lines are always dimmed and appear only between steps. The last step's line is
            // removed, and the others take the default-text colour chosen above.
            verification_item_num_line.setAlpha(0.4f);
            if(i < verificationItems.length() - 1) {
                verification_item_num_line.setVisibility(View.VISIBLE);
                verification_item_num_line.setBackgroundColor(verification_item_default_str_color);
            } else {
                verification_item_num_line.setVisibility(View.GONE);
            }
            verification_linear_layout.addView(verificationLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Restores the card badge that was dimmed when the highlight index is not -1.
        if(highlightIndex != -1 && first_item_done){
            progressItem.findViewById(R.id.progress_num).setAlpha(1);
        }
        if(inProgress) {
            vaccine_service_status_text.setText("进行中");
            vaccine_service_status_text.setTextColor(AppController.colorRed);
        } else {
            vaccine_service_status_text.setText("已完成");
            vaccine_service_status_text.setTextColor(AppController.colorRed);
        }

        // One request per card, made only when the card has at least one step.
        if(messagePairList.size() > 0) {
            getGroupConversationsForView(messagePairList);
        }
    }

    /**
     * Builds ChatActivity's options from a conversation entry returned by the server. Every entry
     * needs conversation_id and type. A type of "private" also needs friend_uid and friend_type,
     * and any other type needs group_id and on_screen_names. A missing required key is caught and
     * printed, and no screen opens.
     */
    private void openConversation(JSONObject data) {
        try {
            JSONObject options = new JSONObject().put("conversation_id", data.getString("conversation_id"));
            options.put("type", data.getString("type"));
            boolean is_private = data.getString("type").equals("private");
            if (data.has("chat_terminated")) {
                options.put("chat_terminated", data.getBoolean("chat_terminated"));
            }
            options.put("isPrivate", is_private);
            if (is_private) {
                options.put("friend_uid", data.getString("friend_uid"));
                options.put("friend_type", data.getString("friend_type"));
                // Starts empty and is replaced by user_data's nickname when user_data is present.
                options.put("friend_name", "");
                if (data.has("user_data")) {
                    data.put("user_data", data.getJSONObject("user_data"));
                    options.put("friend_name", data.getJSONObject("user_data").optString("nickname", ""));
                }
                if (data.has("intent")) {
                    options.put("intent", data.getJSONObject("intent"));
                }
            } else {
                options.put("group_id", data.getString("group_id"));
                if (data.has("group_data")) {
                    // Name plus member count: group_name "Clinic" with no_of_members 4 gives
                    // "Clinic (4)", and a missing group_name gives "Chat Group (4)". If
                    // no_of_members is absent, get throws.
                    options.put("group_name", (data.getJSONObject("group_data").has("group_name") ? data.getJSONObject("group_data").getString("group_name") : "Chat Group") + " (" + (data.getJSONObject("group_data").get("no_of_members")) + ")");
                    if (data.getJSONObject("group_data").has("profile_pic")) {
                        options.put("group_profile_pic", data.getJSONObject("group_data").getJSONObject("profile_pic"));
                    }
                } else {
                    options.put("group_name", "Chat Group");
                }
                options.put("on_screen_names", data.getBoolean("on_screen_names"));
            }
            if (data.has("background_pic")) {
                options.put("background_pic", data.getJSONObject("background_pic"));
            }
            // The options are passed as a JSON string under the "data" extra.
            Bundle bundle = new Bundle();
            bundle.putString("data", options.toString());
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.enter, R.anim.exit);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends every organisation id as a string in one request, then looks up each view's id in the
     * reply's data object. A matching view is shown and opens its conversation on tap; any other
     * view is set GONE. Steps with the same id get the same conversation. On an error or an
     * unsuccessful reply the views stay invisible and the problem is only printed.
     */
    private void getGroupConversationsForView(List<Pair<View, Integer>> messagePairList) {
        try {
            JSONArray list = new JSONArray();
            for(Pair<View, Integer> view : messagePairList) {
                list.put(view.second.toString());
            }
            appController.postUidUserAction("/conversation/get_user_private_group_for_organisation_ids", new JSONObject().put("organisation_ids", list), (data) -> {
                if(data.succes) {
                    JSONObject returning_data = data.data.getJSONObject("data");
                    for(Pair<View, Integer> view : messagePairList) {
                        if(returning_data.has(view.second.toString())) {
                            JSONObject dataObj = returning_data.getJSONObject(view.second.toString());
                            view.first.setVisibility(View.VISIBLE);
                            view.first.setOnClickListener((v) -> {
                                openConversation(dataObj);
                            });
                        } else {
                            System.out.println("organisation_id not found " + view.second);
                            view.first.setVisibility(View.GONE);
                        }
                    }
                } else {
                    System.out.println(data.data);
                }
            }, (error) -> {
                error.printStackTrace();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Plays the slide-back transition after finishing, including onCreate's early exits.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
