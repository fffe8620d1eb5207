/*
 * Shows one vaccine's details. onCreate reads a JSON string from the intent extra "data", posts
 * its id to a product endpoint, stores the returned "data" object in vaccine and then builds the
 * screen; any failure on that path goes back to the previous screen. The brief-info panel is built
 * once from vaccine's "detail" object. The products panel is built the first time its tab is
 * chosen and reused after that. Both panels share one ScrollView: selectTab swaps which panel it
 * holds and recolors the tab headers, and tapping a product row opens VaccineDetailActivity with
 * that row's JSON.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineActivity extends AppCompatActivity {
    private AppController appController;
    private ScrollView vaccine_info_scroll_view;
    private JSONObject vaccine, detail;
    private ViewGroup briefInfoTab, productsTab, currentTab;
    private LinearLayout briefInfoLayout, productsLayout;
    private TextView vaccine_title, vaccine_name, vaccine_en_name, vaccine_anti_disease;
    private CardView vaccine_detail_top;

    /**
     * Splits a four- or five-character title across two lines, for example "ABCD" becomes "AB\nCD"
     * and "ABCDE" becomes "ABC\nDE"; titles of any other length are returned unchanged.
     */
    private String getStringStr(String paramTitle) {
        if (paramTitle.length() == 4)
            paramTitle = paramTitle.substring(0, 2) + "\n" + paramTitle.substring(2);
        else if (paramTitle.length() == 5)
            paramTitle = paramTitle.substring(0, 3) + "\n" + paramTitle.substring(3);
        return paramTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine);
        // Any exception while setting up, such as missing extras, malformed JSON or a missing
        // "id", ends in onBackPressed.
        try {
            appController = (AppController) getApplication();
            vaccine_info_scroll_view = findViewById(R.id.vaccine_info_scroll_view);
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            JSONObject parent = new JSONObject(getIntent().getExtras().getString("data"));
            vaccine_detail_top = findViewById(R.id.vaccine_detail_top);
            vaccine_title = findViewById(R.id.vaccine_title);
            vaccine_name = findViewById(R.id.vaccine_name);
            vaccine_en_name = findViewById(R.id.vaccine_en_name);
            vaccine_anti_disease = findViewById(R.id.vaccine_anti_disease);

            // The body is {"id": ...}, with the id converted to a string whatever its JSON type.
            // vaccine must be set before initUis runs, because every builder below reads it.
            appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.clinic.example/apijson/getproduct", new JSONObject().put("id", parent.get("id").toString())).subscribe(apiData -> {
                if (apiData.succes) {
                    vaccine = apiData.data.getJSONObject("data");
                    initUis();
                } else {
                    System.out.println(apiData.data);
                    onBackPressed();
                }
            }, throwable -> {
                throwable.printStackTrace();
                onBackPressed();
            });
        } catch (Exception e) {
            onBackPressed();
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation, and applies on every back path, including the error
        // paths in onCreate.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * addDetailsUi must run before selectTab(briefInfoTab), because selectTab adds briefInfoLayout
     * to the scroll view and that field is only created in addDetailsUi.
     */
    private void initUis() throws Exception {
        briefInfoTab = findViewById(R.id.brief_info_tab);
        productsTab = findViewById(R.id.products_tab);

        briefInfoTab.setOnClickListener(view -> selectTab((ViewGroup) view));
        productsTab.setOnClickListener(view -> selectTab((ViewGroup) view));

        addDetailsUi();
        selectTab(briefInfoTab);
    }

    /**
     * Adds a bold heading and its body text only when the key holds a non-empty string, so a
     * missing or empty section adds neither view.
     */
    private void addTitleContentUi(JSONObject jsonObject, String title, String key) {
        if (jsonObject.optString(key, "").length() > 0) {
            TextView textView = createTextView(title, AppController.colorGray, appController.returnPixelFromDPI(10));
            textView.setTypeface(null, Typeface.BOLD);
            briefInfoLayout.addView(textView);
            textView = createTextView(jsonObject.optString(key, ""), AppController.colorLightGray_grayer, appController.returnPixelFromDPI(10));
            briefInfoLayout.addView(textView);
        }
    }

    /**
     * Builds briefInfoLayout without attaching it (selectTab does that) and fills the header card.
     * "detail", "brief" and "type" are required, and their absence throws up to the caller.
     */
    private void addDetailsUi() throws Exception {
        briefInfoLayout = new LinearLayout(this);
        briefInfoLayout.setPadding(0, appController.returnPixelFromDPI(7), 0, appController.returnPixelFromDPI(7));
        briefInfoLayout.setOrientation(LinearLayout.VERTICAL);
        briefInfoLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        detail = vaccine.getJSONObject("detail");

        addTitleContentUi(detail, "疾病简介", "disease_intro");
        addTitleContentUi(detail, "推荐接种对象", "to_person");
        addTitleContentUi(detail, "接种程序", "process");
        addTitleContentUi(detail, "注意事项", "notice");

        vaccine_title.setText(getStringStr(detail.getString("brief")));

        ((TextView) findViewById(R.id.title)).setText(detail.getString("brief"));

        vaccine_name.setText(detail.optString("name", ""));
        // Empty optional fields are hidden with GONE so they take no space in the header.
        vaccine_name.setVisibility(vaccine_name.getText().length() == 0 ? View.GONE : View.VISIBLE);

        vaccine_en_name.setText(detail.optString("en_name", ""));
        vaccine_en_name.setVisibility(vaccine_en_name.getText().length() == 0 ? View.GONE : View.VISIBLE);

        // The label prefix is added only when anti_disease is non-empty, so an empty value gives
        // empty text and the view is hidden on the next line.
        vaccine_anti_disease.setText(detail.optString("anti_disease", "").isEmpty() ? "" : "预防：" + detail.optString("anti_disease"));
        vaccine_anti_disease.setVisibility(vaccine_anti_disease.getText().length() == 0 ? View.GONE : View.VISIBLE);

        System.out.println(detail.opt("type") + " ----->");

        int color, backgroundRes;
        // The value is read through toString, so both 2 and "2" give the same result; a missing
        // type makes opt return null and the toString call throw. Type 1 gives a blue scheme, 2 a
        // red-pink one, and any other number a green one.
        int typei = Integer.parseInt(detail.opt("type").toString());
        if (typei == 1) {
            color = Color.parseColor("#1981D6");
            backgroundRes = Color.parseColor("#66BAFF");
        } else if (typei == 2) {
            color = Color.parseColor("#A34444");
            backgroundRes = Color.parseColor("#FF8AA7");
        } else {
            color = Color.parseColor("#376152");
            backgroundRes = Color.parseColor("#F2FCF9");
        }

        vaccine_name.setTextColor(color);
        vaccine_title.setTextColor(color);
        vaccine_anti_disease.setTextColor(color);
        vaccine_en_name.setTextColor(color);

        vaccine_detail_top.setCardBackgroundColor(backgroundRes);
        // The tint is the card color at alpha 51 out of 255, about 20 percent opacity.
        vaccine_detail_top.setBackgroundTintList(vaccine_detail_top.getCardBackgroundColor().withAlpha(51));
    }

    /**
     * Expects child 0 of the tab to be its label TextView and child 1 its underline view.
     */
    private void setTabsColor(ViewGroup tab, int color, int lineColor) {
        ((TextView) tab.getChildAt(0)).setTextColor(color);
        tab.getChildAt(1).setBackgroundColor(lineColor);
    }

    /**
     * The scroll view is emptied first because a ScrollView holds only one child. The old tab goes
     * back to gray text with an accent underline, and the new one turns blue. Exceptions are only
     * printed, so a failed products build leaves the scroll view empty.
     */
    private void selectTab(ViewGroup tab) {
        try {
            vaccine_info_scroll_view.removeAllViews();
            if (currentTab != null)
                setTabsColor(currentTab, AppController.colorGray, AppController.colorAccent);
            currentTab = tab;
            setTabsColor(currentTab, AppController.colorBlue, AppController.colorBlue);
            if (currentTab == briefInfoTab) {
                vaccine_info_scroll_view.addView(briefInfoLayout);
            } else
                if (productsLayout == null) {
                    // No addView in this branch, because initializeProductUi attaches
                    // productsLayout itself.
                    initializeProductUi();
                } else {
                    vaccine_info_scroll_view.addView(productsLayout);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null padding, none is set. Otherwise horizontal padding is the full value and
     * vertical padding is half, so 10px gives 10 left and right and 5 top and bottom.
     */
    private TextView createTextView(String text, int color, Integer padding) {
        TextView textView = new TextView(this);
        textView.setTextColor(color);

        textView.setText(text);
        if (padding != null)
            textView.setPadding(padding, padding / 2, padding, padding / 2);
        return textView;
    }

    /**
     * Adds a divider whose height is already in pixels, with 5dp margins above and below, and
     * returns it to the caller.
     */
    private View addLineView(int height, LinearLayout layout) {
        View view = new View(this);
        view.setBackgroundColor(AppController.colorLine);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.topMargin = appController.returnPixelFromDPI(5);
        layoutParams.bottomMargin = appController.returnPixelFromDPI(5);
        view.setLayoutParams(layoutParams);
        layout.addView(view);
        return view;
    }

    /**
     * The first tag in a row gets no start margin and each later tag gets 10dp, so tags are spaced
     * only between one another.
     */
    private void addVaccineItemTags(String text, int color, int backgroundRes, LinearLayout layout) {
        TextView textView = createTextView(text, color, null);
        textView.setPadding(appController.returnPixelFromDPI(10), appController.returnPixelFromDPI(2), appController.returnPixelFromDPI(10), appController.returnPixelFromDPI(2));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        textView.setBackgroundResource(backgroundRes);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (layout.getChildCount() == 0)
            layout.addView(textView, layoutParams);
        else {
            layoutParams.setMarginStart(appController.returnPixelFromDPI(10));
            layout.addView(textView, layoutParams);
        }
    }

    /**
     * Expects "vaclist" to be an array of companies, each with a "company" name and a "list" of
     * products. Companies are separated by a 4dp divider and products within a company by a 1px
     * divider; neither is drawn before the first entry.
     */
    private void initializeProductUi() throws Exception {
        JSONArray jsonArray = vaccine.getJSONArray("vaclist");

        productsLayout = new LinearLayout(this);
        productsLayout.setOrientation(LinearLayout.VERTICAL);
        productsLayout.setPadding(0, appController.returnPixelFromDPI(7), 0, appController.returnPixelFromDPI(7));

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int index = 0; index < jsonArray.length(); index++) {
            if (index > 0)
                addLineView(appController.returnPixelFromDPI(4), productsLayout);

            JSONObject lotJSON = jsonArray.getJSONObject(index);

            TextView textView = createTextView(lotJSON.getString("company"), AppController.colorGray, appController.returnPixelFromDPI(10));
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextSize(15.0f);
            productsLayout.addView(textView);

            JSONArray itemJSONArray = lotJSON.getJSONArray("list");
            for (int itemIndex = 0; itemIndex < itemJSONArray.length(); itemIndex++) {
                if (itemIndex > 0)
                    addLineView(1, productsLayout);
                JSONObject itemJSON = itemJSONArray.getJSONObject(itemIndex);
                View inflatedView = inflater.inflate(R.layout.vaccine_list_item, null);
                // The listener captures this row's itemJSON and adds "vaccine_title" to it when
                // tapped, so the next screen receives the vaccine's brief title along with the
                // product fields.
                inflatedView.setOnClickListener(view -> {
                    try {
                        itemJSON.put("vaccine_title", detail.optString("brief"));
                        Bundle bundle = new Bundle();
                        bundle.putString("data", itemJSON.toString());
                        appController.openActivity(VaccineActivity.this, VaccineDetailActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // "productAbbr" and "be_listed" are required, and a missing one throws and stops
                // the whole panel from being built.
                appController.setTextOnTextView(inflatedView, R.id.title, itemJSON.getString("productAbbr"));
                LinearLayout layout = inflatedView.findViewById(R.id.vaccine_specifications_linear_layout);
                String belistgroup = itemJSON.getString("be_listed");
                // A be_listed value of "二类" gets a pink tag, and any other value gets a blue one.
                addVaccineItemTags(belistgroup, Color.parseColor(belistgroup.equals("二类") ? "#FF8AA7" : "#66BAFF"), belistgroup.equals("二类") ? R.drawable.vaccine_outline_pink_dp : R.drawable.vaccine_outline_blue_dp, layout);
                String type = itemJSON.optString("type", "");
                if (type.length() > 0) {
                    // The type tag is optional: "减毒" gets a green tag, any other non-empty value a
                    // yellow one, and an empty or missing type adds no tag.
                    addVaccineItemTags(type, Color.parseColor(type.equals("减毒") ? "#86D4CA" : "#F5A623"), type.equals("减毒") ? R.drawable.vaccine_outline_green_dp : R.drawable.vaccine_outline_yellow_dp, layout);
                }
                productsLayout.addView(inflatedView);
            }
        }

        // The first build attaches the panel directly, with full width and wrapped height. Later
        // selections reuse this instance through selectTab.
        vaccine_info_scroll_view.addView(productsLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
