/*
 * Shows a list of write-off codes that arrive as a JSON array string in the "data" intent extra.
 * onCreate parses the array into verificationItems and then calls addWriteOffItems, which inflates
 * one item view per array element. Each view gets its code, ordinal label, status stamp, hospital
 * line and check date, and its margins and alignment are then adjusted to match whichever rows
 * stay visible. A missing extra or a parse failure closes the screen through onBackPressed, which
 * also plays the custom exit animation.
 */
package com.bririvia.caihongyuer.UI.User;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOrderWriteOffCodeActivity extends AppCompatActivity {
    private AppController appController;
    /**
     * Assigned once in onCreate before addWriteOffItems reads it; each element is read for code,
     * index, unit, status, checkOrgName and checkDate.
     */
    private JSONArray verificationItems;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_write_off_code);
        try {
            appController = ((AppController) getApplication());

            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());

            // The return keeps addWriteOffItems from running with a null array after the screen
            // has started closing.
            if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("data")) {
                onBackPressed();
                return;
            }
            // A string that is not a JSON array throws here, and the catch below closes the
            // screen.
            verificationItems = new JSONArray(getIntent().getExtras().getString("data"));
            addWriteOffItems();
        } catch (Exception error) {
            error.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * 格式化核销码
     */
    private void setCodeText(JSONObject verificationItem, TextView codeTextView) {
        String code = verificationItem.optString("code");
        try {
            // The code is split after its fourth character, so "12345678" shows as "核销码 : 1234
            // 5678"; a code shorter than four characters makes substring throw, and the catch then
            // shows the raw code without the label.
            codeTextView.setText("核销码 : " + code.substring(0, 4) + " " + code.substring(4));
        } catch (Exception e) {
            e.printStackTrace();
            codeTextView.setText(code);
        }
    }

    /**
     * 添加核销条目
     */
    private void addWriteOffItems() {
        LinearLayout linearLayout = findViewById(R.id.write_off_code_linear_layout);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        try {
            // Converted to pixels once and reused for both the outer margins of each item and the
            // hospital line's bottom margin.
            int padding5 = appController.returnPixelFromDPI(5);

            // 생성
            for (int i = 0; i < verificationItems.length(); i++) {
                JSONObject verificationItem = verificationItems.getJSONObject(i);
                // Inflating with a null parent drops the root layout parameters, which is why they
                // are set explicitly before addView.
                View verificationItemView = layoutInflater.inflate(R.layout.write_off_code_item, null);

                TextView authenticationCodeValue = verificationItemView.findViewById(R.id.authentication_code_value);
                ImageView vaccinationStampStatusImg = verificationItemView.findViewById(R.id.vaccination_stamp_status_img);

                setCodeText(verificationItem, authenticationCodeValue);

                TextView authenticationCodeCheckDate = verificationItemView.findViewById(R.id.authentication_code_checkDate);
                TextView authenticationCodeCheckOrgName = verificationItemView.findViewById(R.id.authentication_code_checkOrgName);

                TextView writeOffItemNum = verificationItemView.findViewById(R.id.write_off_item_num);
                // With index 3 and unit "次" this shows "第3次"; if either key is missing, opt
                // returns null, toString throws, and the outer catch stops the loop.
                writeOffItemNum.setText("第" + verificationItem.opt("index").toString() + verificationItem.opt("unit").toString());

                // optInt returns 0 when status is missing, so such items show no stamp.
                int status = verificationItem.optInt("status");

                if (status == 0) {
                    vaccinationStampStatusImg.setVisibility(View.GONE);
                } else if (status == 2) {
                    vaccinationStampStatusImg.setVisibility(View.VISIBLE);
                    vaccinationStampStatusImg.setImageResource(R.drawable.order_status_2);
                } else {
                    vaccinationStampStatusImg.setVisibility(View.VISIBLE);
                    vaccinationStampStatusImg.setImageResource(
                            status == 1 ? R.drawable.vaccination_service_stamp_status_one :
                                    R.drawable.vaccination_stamp_status_minus_one); // 已退款
                }

                // Because this lookup is null-checked, the item can be built without a hospital
                // line.
                if (authenticationCodeCheckOrgName != null) {
                    // A missing key or a JSON null hides the line, while an empty string shows
                    // "未分配".
                    if (verificationItem.opt("checkOrgName") instanceof String) {
                        String checkOrgName = verificationItem.getString("checkOrgName").isEmpty() ? "未分配" : verificationItem.getString("checkOrgName");
                        if (status == -1 || status == 1) { // 状态为 -1 或 1 时显示核销医院
                            authenticationCodeCheckOrgName.setText("核销医院：" + checkOrgName);
                        } else { // 其他状态显示接种医院
                            authenticationCodeCheckOrgName.setText("接种医院：" + checkOrgName);
                        }
                    } else {
                        authenticationCodeCheckOrgName.setVisibility(View.GONE);
                    }
                }

                // Only a string date is displayed; in every other case the view ends up GONE,
                // which the layout steps below test for.
                if (verificationItem.opt("checkDate") instanceof String) {
                    authenticationCodeCheckDate.setText(verificationItem.getString("checkDate"));
                } else if (status == -1) {
                    authenticationCodeCheckDate.setText("已退款");
                    authenticationCodeCheckDate.setVisibility(View.GONE);
                } else {
                    authenticationCodeCheckDate.setText("");
                    authenticationCodeCheckDate.setVisibility(View.GONE);
                }

                // 不显示核销时间时, 给医院名称加下边距
                if (authenticationCodeCheckDate.getVisibility() != View.VISIBLE) {
                    if (authenticationCodeCheckOrgName != null && authenticationCodeCheckOrgName.getVisibility() == View.VISIBLE) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) authenticationCodeCheckOrgName.getLayoutParams();
                        layoutParams.bottomMargin = padding5;
                        authenticationCodeCheckOrgName.setLayoutParams(layoutParams);
                    }
                }

                // 只剩核销码时, 垂直居中
                if (authenticationCodeCheckDate.getVisibility() != View.VISIBLE && (authenticationCodeCheckOrgName == null || authenticationCodeCheckOrgName.getVisibility() != View.VISIBLE)) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) authenticationCodeValue.getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    authenticationCodeValue.setLayoutParams(layoutParams);
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(padding5, padding5, padding5, padding5);
                verificationItemView.setLayoutParams(layoutParams);

                linearLayout.addView(verificationItemView);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the animation applies to the closing transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
