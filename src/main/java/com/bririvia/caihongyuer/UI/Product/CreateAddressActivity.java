/*
 * Collects a name, mobile number, detail text, default flag and a three-level region, validates
 * them, and posts them to the create or update endpoint. The region picker is an inner
 * PagerAdapter that fetches provinces, cities and districts one request at a time. Each row tap
 * goes through AddressRegionRowClickListener back into the adapter, and a district tap calls
 * setRegion, which fills areaArray and the region text. setAddress and setRegion share that state
 * with submitData, which reads areaId from the third area and uses editAddressId to choose the
 * endpoint.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a shipping address, or edits the one passed as a JSON string in the "edit_address"
 * extra. The region is picked level by level (province, city, district) in AddressAdapter. A saved
 * address is returned to the caller under "data" with RESULT_OK.
 */
public class CreateAddressActivity extends AppCompatActivity {
    private AppController appController;
    private EditText address_name, address_mobile, address_detail;
    private TextView address_region;
    private CheckBox default_address_checkbox;
    private View save;
    /**
     * The overlay that holds the pager. While it is visible the picker counts as open, which
     * onBackPressed checks.
     */
    private View address_region_picker;
    private ViewPager address_region_view_pager;
    /**
     * Built on the first tap of the region row, so no area request is made unless the picker is
     * opened.
     */
    private AddressAdapter addressAdapter;
    // The picked province, city and district, in that order. Null until a region is picked or an
    // edited address brings its own.
    private JSONArray areaArray;
    // Null when creating; the edited address's id otherwise.
    private Integer editAddressId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_address);
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            address_name = findViewById(R.id.address_name);
            address_mobile = findViewById(R.id.address_mobile);
            address_detail = findViewById(R.id.address_detail);
            address_region = findViewById(R.id.address_region);
            default_address_checkbox = findViewById(R.id.default_address_checkbox);
            address_region_picker = findViewById(R.id.address_region_picker);
            address_region_view_pager = findViewById(R.id.address_region_view_pager);
            save = findViewById(R.id.save);

            TextView titleTextView = findViewById(R.id.title);
            Bundle extras = getIntent().getExtras();
            // The extra must be a JSON object string. A parse failure or a missing id ends in the
            // catch below and closes the screen.
            if (extras != null && extras.containsKey("edit_address")) {
                titleTextView.setText("编辑收货地址");
                setAddress(new JSONObject(extras.getString("edit_address")));
            } else {
                titleTextView.setText("新增收货地址");
            }

            findViewById(R.id.address_region_layout).setOnClickListener(v -> {
                appController.hideKeyBoardForEditText(address_detail);
                // The picker is built on the first open only; the provinces are fetched again
                // while it still has no pages.
                if (addressAdapter == null) {
                    addressAdapter = new AddressAdapter();
                    address_region_view_pager.setAdapter(addressAdapter);
                } else if (addressAdapter.getCount() == 0) {
                    addressAdapter.loadLevel(0, null);
                }
                address_region_picker.setVisibility(View.VISIBLE);
            });
            // Tapping the backdrop closes the picker and keeps the region picked before.
            address_region_picker.setOnClickListener(v -> address_region_picker.setVisibility(View.GONE));
            save.setOnClickListener(v -> submitData());
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void setAddress(JSONObject address) throws Exception {
        // getInt throws on an address without "id", and onCreate then closes the screen.
        editAddressId = address.getInt("id");
        address_name.setText(address.optString("name"));
        address_mobile.setText(address.optString("mobile"));
        address_detail.setText(address.optString("address"));
        default_address_checkbox.setChecked(address.optBoolean("defaultAddress", false));
        // An address without areaArray leaves the region empty, so saving it needs a new pick.
        if (address.optJSONArray("areaArray") != null) {
            setRegion(address.getJSONArray("areaArray"));
        }
    }

    /**
     * Shows the region names separated by spaces, for example "广东省 深圳市 南山区".
     */
    private void setRegion(JSONArray areas) throws Exception {
        areaArray = areas;
        StringBuilder regionText = new StringBuilder();
        // An empty array gives empty text. No leading space appears, because the separator is
        // added only before the second and later names.
        for (int i = 0; i < areas.length(); i++) {
            if (i > 0) {
                regionText.append(" ");
            }
            regionText.append(areas.getJSONObject(i).optString("name"));
        }
        address_region.setText(regionText.toString());
    }

    private void submitData() {
        try {
            // The checks run in form order and stop at the first empty field. Values are trimmed
            // first, so a field holding only spaces counts as empty.
            if (address_name.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "请填写收货人姓名", Toast.LENGTH_LONG).show();
                return;
            }
            if (address_mobile.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "请填写手机号码", Toast.LENGTH_LONG).show();
                return;
            }
            // The orders send the id of the third entry as areaId, so a region must go down to the
            // district.
            if (areaArray == null || areaArray.length() < 3) {
                Toast.makeText(this, "请选择所在地区", Toast.LENGTH_LONG).show();
                return;
            }
            if (address_detail.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "请填写详细地址", Toast.LENGTH_LONG).show();
                return;
            }
            // If the third area has no id, getInt throws and the catch below ends the submit with
            // no message.
            JSONObject postObject = new JSONObject()
                    .put("name", address_name.getText().toString().trim())
                    .put("mobile", address_mobile.getText().toString().trim())
                    .put("address", address_detail.getText().toString().trim())
                    .put("areaId", areaArray.getJSONObject(2).getInt("id"))
                    .put("defaultAddress", default_address_checkbox.isChecked());
            // The address id decides between update and create.
            String url;
            if (editAddressId != null) {
                postObject.put("addressId", editAddressId);
                url = "https://test-api.example/common/user/address/update";
            } else {
                url = "https://test-api.example/common/user/address/create";
            }
            appController.postJsonTokenUserAction(//url
                    url
                    , postObject,
                    //onResponce
                    status -> {
                        if (status.succes) {
                            // The saved address the server returns goes back to the caller. When
                            // it returns none, the address as sent is returned, with its region.
                            JSONObject address = status.data.optJSONObject("data");
                            // The fallback copies postObject through its string form, so adding
                            // areaArray and id leaves postObject unchanged. The copy also carries
                            // areaId, and addressId when editing.
                            if (address == null) {
                                address = new JSONObject(postObject.toString())
                                        .put("areaArray", areaArray);
                                if (editAddressId != null) {
                                    address.put("id", editAddressId);
                                }
                            }
                            Intent intent = new Intent();
                            intent.putExtra("data", address.toString());
                            setResult(RESULT_OK, intent);
                            onBackPressed();
                        } else {
                            save.setAlpha(1f);
                            save.setClickable(true);
                            Toast.makeText(CreateAddressActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(status.data);
                        }
                    },
                    //onError
                    error -> {
                        error.printStackTrace();
                        save.setAlpha(1f);
                        save.setClickable(true);
                        // No toast is shown on this path; reporting the error is left to
                        // onUniversalError.
                        appController.onUniversalError(error, null);
                    }
            );
            // Dimmed and unclickable while the request runs, so a second tap sends nothing; both
            // the failure and the error callbacks undo this.
            save.setAlpha(0.3f);
            save.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // An open picker is closed first; the screen stays.
        if (address_region_picker != null && address_region_picker.getVisibility() == View.VISIBLE) {
            address_region_picker.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
        this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * The region picker: one page per level, provinces first. Tapping a row on a level loads the
     * next level from the server and slides to it; tapping a district completes the region.
     */
    class AddressAdapter extends PagerAdapter {
        /**
         * Indexed by level: 0 for provinces, 1 for cities, 2 for districts. Its length fixes the
         * number of levels and the size of selectedAreas.
         */
        private final String[] levelUrls = {
                "https://test-api.example/common/system/chinese/area/provinces",
                "https://test-api.example/common/system/chinese/area/cities",
                "https://test-api.example/common/system/chinese/area/districts"};
        // The request key that carries the parent's id, per level.
        private final String[] parentIdKeys = {null, "provinceId", "cityId"};
        /**
         * One page per loaded level, so a page's index equals its level; getCount and
         * getItemPosition read this list.
         */
        private final List<View> levelPages = new ArrayList<>();
        /**
         * The row picked on each level. Deeper entries are nulled whenever a shallower row is
         * picked.
         */
        private final JSONObject[] selectedAreas = new JSONObject[levelUrls.length];
        /**
         * The side and vertical row padding, 20 dp and 12 dp, converted to pixels once.
         */
        private final int paddingS, paddingT;

        AddressAdapter() {
            paddingS = appController.returnPixelFromDPI(20);
            paddingT = appController.returnPixelFromDPI(12);
            // The constructor starts the province request at once; pages appear only when it
            // answers.
            loadLevel(0, null);
        }

        private void loadLevel(int level, JSONObject parent) {
            try {
                JSONObject params = new JSONObject();
                if (parent != null) {
                    // Level 0 sends an empty object. Level 1 sends provinceId and level 2 sends
                    // cityId, taken from the parent area's id.
                    params.put(parentIdKeys[level], parent.opt("id"));
                }
                appController.getTokenUserAction(levelUrls[level], params, status -> {
                    if (status.succes) {
                        // A reply for a parent that is no longer selected is dropped.
                        if (level == 0 || selectedAreas[level - 1] == parent) {
                            // For example, if province A is tapped and then province B before A's
                            // cities arrive, selectedAreas[0] is B, so A's city list is not shown.
                            initializeLevel(level, status.data.getJSONArray("data"));
                        }
                    } else {
                        // A failed reply leaves the pages as they were. With no pages at all, the
                        // next opening of the picker retries level 0.
                        Toast.makeText(CreateAddressActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                        System.out.println(status.data);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    appController.onUniversalError(throwable, null);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces the page of this level and drops every deeper page, then shows this level.
         */
        private void initializeLevel(int level, JSONArray areas) throws Exception {
            // Example: with three pages shown, the cities of a newly picked province arrive for
            // level 1. Pages 1 and 2 are removed, the new city page is added as index 1, and the
            // pager slides to it.
            while (levelPages.size() > level) {
                levelPages.remove(levelPages.size() - 1);
            }
            ScrollView scrollView = new ScrollView(CreateAddressActivity.this);
            LinearLayout linearLayout = new LinearLayout(CreateAddressActivity.this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(linearLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            for (int i = 0; i < areas.length(); i++) {
                JSONObject area = areas.getJSONObject(i);
                TextView textView = new TextView(CreateAddressActivity.this);
                textView.setText(area.optString("name"));
                textView.setTextColor(AppController.colorGray);
                textView.setTextSize(15);
                textView.setPadding(paddingS, paddingT, paddingS, paddingT);
                // Each row gets its own listener holding this level's list, so a tap recolours
                // only the rows on its own page.
                textView.setOnClickListener(new AddressRegionRowClickListener(this, linearLayout, area, level, textView));
                linearLayout.addView(textView, layoutParams);
                // Separators go only between rows.
                if (i < areas.length() - 1) {
                    View separator = new View(CreateAddressActivity.this);
                    separator.setBackgroundColor(AppController.colorLightGray_lighter);
                    linearLayout.addView(separator, layoutParams2);
                }
            }
            levelPages.add(scrollView);
            notifyDataSetChanged();
            address_region_view_pager.setCurrentItem(level, true);
        }

        /**
         * A row tap: highlights the row on its level, forgets the deeper levels and loads the next
         * one, or, on the last level, hands the three picked areas to the form and closes the
         * picker.
         */
        void onRegionRowClicked(LinearLayout linearLayout, JSONObject area, int level, TextView textView, View view) {
            try {
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    // Separators are plain Views and fail the instanceof test, so only the text
                    // rows turn gray.
                    if (linearLayout.getChildAt(i) instanceof TextView) {
                        ((TextView) linearLayout.getChildAt(i)).setTextColor(AppController.colorGray);
                    }
                }
                textView.setTextColor(AppController.colorBlue);
                selectedAreas[level] = area;
                // Deeper levels are cleared before the next load starts. A pending reply whose
                // parent was a now-cleared row then fails the identity check in loadLevel.
                for (int i = level + 1; i < selectedAreas.length; i++) {
                    selectedAreas[i] = null;
                }
                // A tap on level 0 or 1 requests the next level; a tap on level 2, the last, ends
                // the pick.
                if (level < levelUrls.length - 1) {
                    loadLevel(level + 1, area);
                } else {
                    JSONArray areas = new JSONArray();
                    for (JSONObject selectedArea : selectedAreas) {
                        areas.put(selectedArea);
                    }
                    // setRegion stores this array as areaArray, which submitData requires to hold
                    // three entries.
                    setRegion(areas);
                    address_region_picker.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return levelPages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions are levels, and the list holds only loaded levels, so the pager asks for
            // no index beyond it.
            View page = levelPages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are replaced when a level is reloaded, so every page is looked up again.
            int index = levelPages.indexOf(object);
            // Pages still in the list keep their index. Removed ones report POSITION_NONE, so
            // after notifyDataSetChanged the pager destroys them.
            return index == -1 ? POSITION_NONE : index;
        }
    }
}
