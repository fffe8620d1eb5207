/*
 * Shows the arrangement progress of one vaccine order. onCreate hides the screen, posts the order
 * number from the intent extras to the progress endpoint and, on success, fades the screen in and
 * passes the returned data to setData. setData builds one tab per order item, and clicking a tab
 * calls showOrderItemData to fill the status image, clinic details and timeline for that item.
 * Detail views are looked up once and cached in fields, and lastSelectedTabLine carries the
 * highlighted tab between clicks. Every failure path leaves through onBackPressed.
 */
package com.bririvia.caihongyuer.UI.VaccineOrder;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineOrderProgressActivity extends AppCompatActivity {

    private AppController appController;
    private LayoutInflater inflater;
    /**
     * Index of the tab to select once data arrives; setData falls back to 0 when it is past the
     * end of the items array.
     */
    private Integer openedIndex = 0;
    /**
     * lastSelectedTabLine is the underline of the currently selected tab, kept so the next click
     * can return it to the accent colour.
     */
    private View lastSelectedTabLine, vaccine_progress_details_scroll_view, vaccine_progress_organisation_info_view;
    private LinearLayout vaccine_progress_timeline_linear_layout;
    private TextView vaccine_progress_org_username, vaccine_progress_orgTime, vaccine_progress_send_time_or_cancel_time,
            vaccine_progress_orgName, vaccine_progress_orgAddress, vaccine_progress_orgOpenTime, vaccine_progress_create_date, vaccine_progress_injectTime;
    private ImageView vaccine_progress_status_image_view_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_order_progress);

        try {
            appController = ((AppController) this.getApplication());
            inflater = LayoutInflater.from(this);
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            findViewById(R.id.contact_customer_care).setOnClickListener(v -> appController.tryMessagingCompany(VaccineOrderProgressActivity.this, v));
            View rootLayout = findViewById(R.id.rootLayout);
            // The root stays fully transparent until the request succeeds and is then faded in
            // over 400 ms, so on any failure the half-built screen is never shown.
            rootLayout.setAlpha(0);

            Bundle extras = getIntent().getExtras();
            // Without extras there is no order number to request, so the screen closes at once.
            if (extras == null)
                onBackPressed();
            else {
                String orderNo = extras.getString("orderNo");
                if (extras.containsKey("openedIndex"))
                    openedIndex = extras.getInt("openedIndex");
                else
                    openedIndex = 0;
                // The body is {"orderNo": orderNo}, and the callbacks expect the result under
                // "data" holding an "items" array. Both callbacks only render or close, so nothing
                // is shown until one of them runs.
                appController.getTokenUserAction("https://test-api.vaccine-app.example/app/vaccine/vaccine/order/getArrangeProgress",
                        new JSONObject().put("orderNo", orderNo),
                        res -> {
                            // On a non-success reply the server's "msg" is shown as a toast before
                            // closing.
                            if (res.succes) {
                                rootLayout.animate().setDuration(400).alpha(1).start();
                                setData(res.data.optJSONObject("data"));
                            } else {
                                Toast.makeText(VaccineOrderProgressActivity.this, res.data.optString("msg"), Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        },
                        error -> {
                            error.printStackTrace();
                            onBackPressed();
                        }
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Builds the tab strip from orderData.items. Each tab is 80 dp wide, has its underline cut to
     * half its layout height and tinted accent, and gets a listener that selects it. The initial
     * tab is then clicked in code, so the details area is filled without user input. For example,
     * openedIndex 3 with two items gives tabIndex 0. tabIndex is used as a child index of the tab
     * layout, so this assumes the layout starts empty and items has at least one entry.
     */
    private void setData(JSONObject orderData) throws Exception {
        final LinearLayout tabs = findViewById(R.id.orders_tab_linear_layout);
        final JSONArray tab_items = orderData.getJSONArray("items");
        final int tabWidth = appController.returnPixelFromDPI(80);
        Integer tabIndex = openedIndex < tab_items.length() ? openedIndex : 0;
        for (int i = 0; i < tab_items.length(); i++) {
            JSONObject item = tab_items.getJSONObject(i);

            View tabView = inflater.inflate(R.layout.tab, null);
            ((TextView) tabView.findViewById(R.id.tab_title)).setText(item.optString("name"));
            ((TextView) tabView.findViewById(R.id.tab_title)).setTextSize(14);
            final View tabLine = tabView.findViewById(R.id.tab_line);
            ViewGroup.LayoutParams params = tabLine.getLayoutParams();
            // Halves whatever height the tab layout gave the underline, giving a thinner
            // indicator.
            params.height /= 2;
            tabLine.setLayoutParams(params);
            tabLine.setBackgroundColor(AppController.colorAccent);
            final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            tabView.setLayoutParams(p);
            tabs.addView(tabView);

            // The previous underline is reset to accent before this one turns blue, so only one
            // tab is highlighted. Exceptions from rendering are only logged, so a bad item leaves
            // the new highlight in place with partly updated details.
            tabView.setOnClickListener(v -> {
                try {
                    if (lastSelectedTabLine != null)
                        lastSelectedTabLine.setBackgroundColor(AppController.colorAccent);
                    lastSelectedTabLine = tabLine;
                    lastSelectedTabLine.setBackgroundColor(AppController.colorBlue);
                    showOrderItemData(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        (tabs.getChildAt(tabIndex)).callOnClick();
    }

    /**
     * Renders one order item into the shared details area. The first call finds and caches every
     * detail view and wires the service-record link. Later calls reuse those views and overwrite
     * their contents, so the views must be reset on each pass.
     */
    @SuppressLint("SetTextI18n")
    private void showOrderItemData(JSONObject item) throws Exception {
        if (vaccine_progress_details_scroll_view == null) {
            vaccine_progress_details_scroll_view = findViewById(R.id.vaccine_progress_details_scroll_view);
            vaccine_progress_status_image_view_ = vaccine_progress_details_scroll_view.findViewById(R.id.vaccine_progress_status_image_view);
            vaccine_progress_create_date = vaccine_progress_details_scroll_view.findViewById(R.id.vaccine_progress_create_date);
            vaccine_progress_orgTime = vaccine_progress_details_scroll_view.findViewById(R.id.vaccine_progress_orgTime);
            vaccine_progress_send_time_or_cancel_time = vaccine_progress_details_scroll_view.findViewById(R.id.vaccine_progress_send_time_or_cancel_time);

            vaccine_progress_organisation_info_view = vaccine_progress_details_scroll_view.findViewById(R.id.vaccine_progress_organisation_info_view);
            vaccine_progress_injectTime = vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_injectTime);
            vaccine_progress_orgName = vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgName);
            vaccine_progress_orgAddress = vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgAddress);
            vaccine_progress_org_username = vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_org_username);
            vaccine_progress_orgOpenTime = vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgOpenTime);

            vaccine_progress_timeline_linear_layout = vaccine_progress_details_scroll_view.findViewById(R.id.vaccine_progress_timeline_linear_layout);

            vaccine_progress_details_scroll_view.findViewById(R.id.vaccine_order_service_record_info_view).setOnClickListener(v -> {
                Bundle extra = new Bundle();
                // AppController.mobile is read when the link is clicked, not when the listener is
                // set.
                extra.putString("url", "https://testapp.vaccine-app.example/vaccine-services-web/service-records?mobile=" + AppController.mobile);
                extra.putBoolean("show_top_part", true);
                appController.openActivity(VaccineOrderProgressActivity.this, WebViewActivity.class, extra);
            });
        }

        vaccine_progress_create_date.setText(item.optString("createDate"));
        // Both time labels are hidden first, so each status branch below shows only the times that
        // apply to it.
        vaccine_progress_orgTime.setVisibility(View.INVISIBLE);
        vaccine_progress_send_time_or_cancel_time.setVisibility(View.INVISIBLE);

        Object orgNameObj = item.opt("orgName");
        // The clinic block is shown only when orgName is a non-empty string. A missing or
        // JSON-null value hides the whole block with GONE.
        if ((orgNameObj instanceof String) && (orgNameObj.toString().length() > 0)) {
            vaccine_progress_organisation_info_view.setVisibility(View.VISIBLE);

            vaccine_progress_orgName.setText("预约医院：" + orgNameObj);

            // The instanceof String check makes a missing or JSON-null injectTime show as empty
            // text. A non-empty time gets a fixed notice appended, and makeSectionOfTextBold bolds
            // just that notice.
            String injectTime = item.opt("injectTime") instanceof String ? item.optString("injectTime") : "";
            if (injectTime.isEmpty())
                vaccine_progress_injectTime.setText(injectTime);
            else
                vaccine_progress_injectTime.setText(AppController.makeSectionOfTextBold(injectTime + " （请严格按照约定时间上门接种，自行过去不予安排！）", "（请严格按照约定时间上门接种，自行过去不予安排！）"));

            vaccine_progress_orgAddress.setText(item.opt("orgAddress") instanceof String ? item.optString("orgAddress") : "");
            vaccine_progress_org_username.setText("预约人：" + (item.opt("name") instanceof String ? item.optString("name") : ""));
            vaccine_progress_orgOpenTime.setText("营业时间：" + (item.opt("orgOpenTime") instanceof String ? item.optString("orgOpenTime") : ""));

            // The copy listeners are set again on every render, so they capture the item now on
            // screen and copy its current orgName or orgAddress.
            vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgName_copy).setOnClickListener(v -> {
                try {
                    String text = item.getString("orgName");
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard
                    ClipData clip = ClipData.newPlainText("", text);
                    clipboard.setPrimaryClip(clip);

                    Toast copied = Toast.makeText(getApplicationContext(), "复制", Toast.LENGTH_SHORT);
                    copied.setGravity(Gravity.CENTER, 0, 0);
                    copied.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgAddress_copy).setOnClickListener(v -> {
                try {
                    String text = item.getString("orgAddress");
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard
                    ClipData clip = ClipData.newPlainText("", text);
                    clipboard.setPrimaryClip(clip);

                    Toast copied = Toast.makeText(getApplicationContext(), "复制", Toast.LENGTH_SHORT);
                    copied.setGravity(Gravity.CENTER, 0, 0);
                    copied.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        } else
            vaccine_progress_organisation_info_view.setVisibility(View.GONE);

        // The timeline is rebuilt from scratch on every tab switch.
        vaccine_progress_timeline_linear_layout.removeAllViews();
        final int lineWidth = appController.returnPixelFromDPI(2);
        final int lineLeftMargin = appController.returnPixelFromDPI(11);

        // A missing arrangeStatus reads as 0. Status 0 shows stage image 1. Status 1, 2, 3 and 6
        // add the arranged time. Status 4 and 5 also show sendTime and put a header block and
        // dotted connector above the timeline. Status -1 shows cancelTime. Any other value keeps
        // the previous image with both times hidden.
        int status = item.optInt("arrangeStatus");
        if (status == 0)
            vaccine_progress_status_image_view_.setImageResource(R.drawable.vaccine_progress_1);
        else if (status == 1 || status == 2 || status == 3 || status == 6) {
            vaccine_progress_status_image_view_.setImageResource(R.drawable.vaccine_progress_2);
            vaccine_progress_orgTime.setVisibility(View.VISIBLE);
            vaccine_progress_orgTime.setText(item.optString("arrangeOrgTime"));
        } else if (status == 4 || status == 5) {
            vaccine_progress_orgTime.setVisibility(View.VISIBLE);
            vaccine_progress_orgTime.setText(item.optString("arrangeOrgTime"));
            vaccine_progress_send_time_or_cancel_time.setVisibility(View.VISIBLE);
            vaccine_progress_send_time_or_cancel_time.setText(item.optString("sendTime"));
            vaccine_progress_status_image_view_.setImageResource(R.drawable.vaccine_progress_3);

            // The header entry goes first, followed by a 35 dp dotted connector pulled up 1 dp so
            // it meets the header.
            View layout_1 = inflater.inflate(R.layout.vaccine_progress_timeline_layout_1, vaccine_progress_timeline_linear_layout, false);
            vaccine_progress_timeline_linear_layout.addView(layout_1);
            layout_1.setElevation(1);

            ImageView separator = new ImageView(this);
            separator.setImageResource(R.drawable.vertical_blue_dotted_line);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(lineWidth, appController.returnPixelFromDPI(35));
            lParams.setMarginStart(lineLeftMargin);
            lParams.topMargin = -appController.returnPixelFromDPI(1);
            separator.setLayoutParams(lParams);
            vaccine_progress_timeline_linear_layout.addView(separator);
        } else if (status == -1) {
            vaccine_progress_status_image_view_.setImageResource(R.drawable.vaccine_progress_4);
            vaccine_progress_orgTime.setVisibility(View.VISIBLE);
            vaccine_progress_orgTime.setText(item.optString("arrangeOrgTime"));
            vaccine_progress_send_time_or_cancel_time.setVisibility(View.VISIBLE);
            vaccine_progress_send_time_or_cancel_time.setText(item.optString("cancelTime"));
        }

        final int separatorHeight = appController.returnPixelFromDPI(50);
        // getJSONArray throws when "timelines" is missing, ending the render after the header and
        // clinic fields are already set.
        final JSONArray timeline = item.getJSONArray("timelines");
        final int color_ = Color.parseColor("#F0F0F0");
        final int padding_ = appController.returnPixelFromDPI(6);
        final int negativeMargin = -appController.returnPixelFromDPI(10);
        // Walks the array from its end, so the last element is drawn at the top in dark gray with
        // a blue dot and the rest get lighter text and a padded gray dot. With three entries the
        // order is index 2, 1, 0, and a connector follows only 2 and 1.
        for (int i = timeline.length() - 1; i >= 0; i--) {
            JSONObject timelineItem = timeline.getJSONObject(i);

            View layout_2 = inflater.inflate(R.layout.vaccine_progress_timeline_layout_2, vaccine_progress_timeline_linear_layout, false);
            TextView timeline_title = appController.setTextOnTextView(layout_2, R.id.timeline_title, timelineItem.optString("title"));
            TextView timeline_date = appController.setTextOnTextView(layout_2, R.id.timeline_date, timelineItem.optString("date"));
            ImageView timeline_dot_ic = layout_2.findViewById(R.id.timeline_dot_ic);

            if (i == timeline.length() - 1) {
                timeline_title.setTextColor(AppController.colorGray);
                timeline_date.setTextColor(AppController.colorGray);
                timeline_dot_ic.setImageResource(R.drawable.ic_blue_dot);
            } else {
                timeline_title.setTextColor(AppController.colorLightGray_grayer);
                timeline_date.setTextColor(AppController.colorLightGray_grayer);
                timeline_dot_ic.setPadding(padding_, padding_, padding_, padding_);
                timeline_dot_ic.setImageResource(R.drawable.other_gray_dot);
            }
            // Every entry except the very first child overlaps the one above by 10 dp. With status
            // 4 or 5 the header is already present, so even the first timeline entry is pulled up.
            if (vaccine_progress_timeline_linear_layout.getChildCount() > 0) {
                LinearLayout.LayoutParams t_params = (LinearLayout.LayoutParams) layout_2.getLayoutParams();
                t_params.topMargin = negativeMargin;
                layout_2.setLayoutParams(t_params);
            }
            vaccine_progress_timeline_linear_layout.addView(layout_2);
            layout_2.setElevation(1);

            // A 2 dp gray line, 50 dp tall and pulled up 30 dp, links this dot to the next. Under
            // the bottom entry (index 0) there is nothing to link to.
            if (i > 0) {
                View separator = new View(this);
                separator.setBackgroundColor(color_);
                LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(lineWidth, separatorHeight);
                _params.setMarginStart(lineLeftMargin);
                _params.topMargin = -appController.returnPixelFromDPI(30);
                separator.setLayoutParams(_params);
                vaccine_progress_timeline_linear_layout.addView(separator);
            }
        }
    }

    /**
     * Every exit, including the failure paths, plays the same slide transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
