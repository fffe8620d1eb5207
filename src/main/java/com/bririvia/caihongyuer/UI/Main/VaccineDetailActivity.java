/*
 * Shows the detail page for one vaccine. The intent's "data" JSON string fills the title and
 * header tags right away, then a POST with that item's id fetches the full record, which is stored
 * in the vaccine field and rendered by initUis. initUis builds an image pager from attachmentList,
 * then appends section headers, key/value rows and thin divider lines to the shared linearLayout
 * in a fixed order, so call order is screen order. A parse error, a failed status or a request
 * error closes the screen through onBackPressed.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineDetailActivity extends AppCompatActivity {
    private AppController appController;
    /**
     * Holds the "data" object of the server reply and is null until the request succeeds; initUis,
     * initViewPager and addTitleKeysListUI all read it, so they may run only after the assignment
     * in the subscribe callback.
     */
    private JSONObject vaccine;
    /**
     * Every section, row and divider helper appends here and nothing is removed, so running
     * initUis twice would show each section twice.
     */
    private LinearLayout linearLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_detail);

        try{
            appController = (AppController)getApplication();

            findViewById(R.id.back).setOnClickListener(view -> VaccineDetailActivity.this.onBackPressed());

            linearLayout = (LinearLayout)findViewById(R.id.linear_layout);

            // The extras and their "data" string must be present and valid JSON; otherwise this
            // throws into the catch below, which closes the screen.
            JSONObject vaccineObject = new JSONObject(getIntent().getExtras().getString("data"));

            ((TextView)findViewById(R.id.vaccine_title)).setText(vaccineObject.getString("vaccine_title"));

            View headerLayout = findViewById(R.id.vaccine_list_item);

            // The header reuses the list-item layout from the vaccine list, with its icon hidden.
            headerLayout.findViewById(R.id.icn).setVisibility(View.GONE);

            TextView titleTextView = (TextView)headerLayout.findViewById(R.id.title);
            titleTextView.setTextColor(AppController.colorGray);
            titleTextView.setTextSize(16);
            titleTextView.setTypeface(null, Typeface.BOLD);
            titleTextView.setText(vaccineObject.optString("productAbbr"));

            LinearLayout headerTagLayout = (LinearLayout)headerLayout.findViewById(R.id.vaccine_specifications_linear_layout);

            // be_listed is required, since getString throws when it is missing; the value "二类"
            // picks the pink text and outline, and any other value picks blue.
            String beListed = vaccineObject.getString("be_listed");
            addVaccineItemTags(beListed, Color.parseColor(beListed.equals("二类") ? "#FF8AA7" : "#66BAFF"), beListed.equals("二类") ? R.drawable.vaccine_outline_pink_dp : R.drawable.vaccine_outline_blue_dp, headerTagLayout);
            // type is optional: the empty default skips the second tag, "减毒" picks green and any
            // other non-empty value picks yellow.
            String shape = vaccineObject.optString("type", "");
            if(shape.length() > 0){
                addVaccineItemTags(shape, Color.parseColor(shape.equals("减毒") ? "#86D4CA" : "#F5A623"), shape.equals("减毒") ? R.drawable.vaccine_outline_green_dp : R.drawable.vaccine_outline_yellow_dp, headerTagLayout);
            }

            // The id is sent as a string whatever its JSON type; the reply arrives asynchronously,
            // and only a success status leads to initUis.
            appController.serverDataHandler.postJsonObjectCustomStatus("https://api.app.example/apijson/getvaccine", new JSONObject().put("id", vaccineObject.get("id").toString())).subscribe(apiResultStatus -> {
                if(apiResultStatus.succes){
                    vaccine = apiResultStatus.data.getJSONObject("data");
                    initUis();
                }else {
                    System.out.println(apiResultStatus.data);

                    VaccineDetailActivity.this.onBackPressed();
                }
            }, throwable -> {
                throwable.printStackTrace();
                VaccineDetailActivity.this.onBackPressed();
            });

        }catch (Exception e){
            e.printStackTrace();
            VaccineDetailActivity.this.onBackPressed();
        }
    }

    /**
     * getString in addTitleKeysListUI throws on the first missing key, which stops the build
     * partway and leaves the sections added so far on screen.
     */
    private void initUis() throws Exception{
        initViewPager();

        addTitleKeysListUI("出厂信息",
                new Pair<>("产品编码", "productCode"),
                new Pair<>("包装盒产品名称", "productPackingName"),
                new Pair<>("商品名称", "productTradeName"),
                new Pair<>("药品类别", "vaccineCategoryName"),
                new Pair<>("针对生物类别", "biologyCategory"),
                new Pair<>("最新批准文号", "approvalNumber"),
                new Pair<>("最新包装批号样式", "packingNumber"),
                new Pair<>("可管理批号样式", "managementNumber"),
                new Pair<>("产品厂家", "vaccineVendorName"),
                new Pair<>("中国注册", "registered"),
                new Pair<>("产地", "place")
        );
        addTitleKeysListUI( "规格剂量",
                new Pair<>("计量单位", "volumeSpec"),
                new Pair<>("单支剂次", "processCode"),
                new Pair<>("损耗系数", "lossCoefficient")
        );

        // Each of these four keys must be present: opt returns null for a missing key and the
        // toString call then throws.
        JSONObject packageList = vaccine.getJSONObject("packageList");
        // These package rows have no header of their own, so a divider separates them from the
        // rows of the section above.
        addLineView(appController.returnPixelFromDPI(1),linearLayout);
        createKeyPairUI("单盒剂次", packageList.opt("singleBoxDose").toString());
        createKeyPairUI("单盒体积", packageList.opt("singleBoxVolume").toString());
        createKeyPairUI("单剂体积", packageList.opt("singleDoseVolume").toString());
        createKeyPairUI("包装规格", packageList.opt("spec").toString());
        addTitleKeysListUI( "有效期限",
                new Pair<>("有效期限","validPeriod"),
                new Pair<>("有效标识","validPeriodType")
        );
        addTitleKeysListUI( "接种部位",
                new Pair<>("接种部位","vaccinationSite"),
                new Pair<>("接种途径","vaccinationPath")
        );
        addTitleKeysListUI( "保存工艺",
                new Pair<>("VVM型号","vvmType"),
                new Pair<>("保存温度","storageTemp"),
                new Pair<>("微生物体","vaccineActivity"),
                new Pair<>("工艺说明","processDesc")
        );

        addTitleTextUI("安全性");

        // A divider goes only between safety rows, so n entries give n-1 lines; an empty list
        // leaves just the header, and optString shows missing names or values as empty text.
        JSONArray safetyList = vaccine.getJSONArray("safetyList");
        for(int i = 0; i<safetyList.length(); i++){
            if(i > 0){
                addLineView(appController.returnPixelFromDPI(1),linearLayout);
            }
            JSONObject safety = safetyList.getJSONObject(i);
            createKeyPairUI(safety.optString("safetyName"), safety.optString("safetyValue"));
        }
    }

    /**
     * Each pair holds the on-screen label first and the key in vaccine second. A divider precedes
     * every row but the first, so three pairs give header, row, line, row, line, row.
     */
    private void addTitleKeysListUI(String title, Pair<String, String>... pairs) throws Exception{
        addTitleTextUI(title);
        for (int i = 0; i < pairs.length; i++) {
            if(i > 0){
                addLineView(appController.returnPixelFromDPI(1),linearLayout);
            }

            Pair<String, String> pair = pairs[i];
            createKeyPairUI(pair.first, vaccine.getString(pair.second));
        }
    }

    /**
     * Adds a full-width light-gray band with 10dp side padding and 8dp vertical padding that
     * starts a section.
     */
    private void addTitleTextUI(String title){
        int padding = appController.returnPixelFromDPI(10);
        int padding_small = appController.returnPixelFromDPI(8);

        TextView titleTextView = createTextView(title, AppController.colorGray, null);
        titleTextView.setPadding(padding, padding_small, padding, padding_small);
        titleTextView.setBackgroundColor(AppController.colorLightGray);
        titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(titleTextView);
    }

    /**
     * The label sits at the start, and the value is placed END_OF it and ALIGN_PARENT_END with
     * end-aligned text, so a long value wraps in the space right of the label. The row is already
     * added to linearLayout when it is returned.
     */
    private RelativeLayout createKeyPairUI(String keyName, String value){
        RelativeLayout relativeLayout = new RelativeLayout(VaccineDetailActivity.this);
        relativeLayout.setPadding(0, appController.returnPixelFromDPI(5), 0, appController.returnPixelFromDPI(5));

        TextView titleTextView = createTextView(keyName, AppController.colorLightGray_grayer, appController.returnPixelFromDPI(10));
        titleTextView.setTextSize(15);
        // RelativeLayout resolves rule ids only among its own children, so reusing R.id.title in
        // every row does not collide.
        titleTextView.setId(R.id.title);
        relativeLayout.addView(titleTextView);

        TextView descriptionTextView = createTextView(value, AppController.colorGray, appController.returnPixelFromDPI(10));
        descriptionTextView.setTextSize(15);
        descriptionTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);

        RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.addRule(RelativeLayout.END_OF, R.id.title);
        descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        relativeLayout.addView(descriptionTextView, descriptionParams);

        linearLayout.addView(relativeLayout);

        return relativeLayout;
    }


    /**
     * Each page is an ImageView loaded from one attachmentList URL at screen width by 220dp.
     * Tapping a page opens ImageSlideShowActivity at that index, and a counter label tracks the
     * selected page.
     */
    private void initViewPager() throws Exception {
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        final JSONArray images = vaccine.getJSONArray("attachmentList");
        final int imageWidth = (int) DimensionManager.getScreenWidth(this);
        final int imageHeight = appController.returnPixelFromDPI(220);

        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The container passed in is this same ViewPager, so removing from viewPager
                // undoes the addView in instantiateItem.
                viewPager.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());

                try {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    appController.imageLoader.downloadCustomURL(images.optString(position), imageView, imageWidth, imageHeight);
                    viewPager.addView(imageView);

                    imageView.setOnClickListener(view -> {
                        try {
                            // On each tap the whole list is rewrapped as {"url": ...} objects, so
                            // the slideshow can page through every image and start at the tapped
                            // position.
                            JSONArray elementsArray = new JSONArray();

                            for(int i = 0; i<images.length(); i++){
                                elementsArray.put(new JSONObject().put("url", images.get(i)));
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("title", "");
                            bundle.putInt("index", position);
                            bundle.putBoolean("no_transition", true);
                            bundle.putBoolean("saveInFolder", false);
                            bundle.putBoolean("user", false);
                            bundle.putString("json", elementsArray.toString());
                            bundle.putBoolean("has_url", true);
                            Intent intent = new Intent(VaccineDetailActivity.this, ImageSlideShowActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    });

                }catch(Exception e){
                    e.printStackTrace();
                }

                return imageView;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // check is enough.
                return view==object;
            }

            @Override
            public int getCount() {
                return images.length();
            }
        });

        final TextView viewPagerPagination = (TextView)findViewById(R.id.viewPagerPagination);

        // An alpha of 100 out of 255 makes the counter's background partly see-through.
        viewPagerPagination.getBackground().setAlpha(100);
        viewPagerPagination.setText("1/"+images.length());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so selecting the second of five images shows "2/5".
                viewPagerPagination.setText((position+1)+"/"+images.length());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
        viewPager.setCurrentItem(0);
    }

    /**
     * Every exit path in onCreate goes through here, so error exits also get the slide-out
     * animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    /**
     * The first tag in the row gets no margin, and each later one gets a 10dp start margin, so
     * tags are spaced apart with no leading gap. Text size is 12dp, set explicitly in DIP units.
     */
    private void addVaccineItemTags(String title, int textColor, int backgroud, LinearLayout linearLayout){
        TextView titleTextView = createTextView(title, textColor, null);
        titleTextView.setPadding(appController.returnPixelFromDPI(10), appController.returnPixelFromDPI(2), appController.returnPixelFromDPI(10), appController.returnPixelFromDPI(2));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        titleTextView.setBackgroundResource(backgroud);

        LinearLayout.LayoutParams titleTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if(linearLayout.getChildCount() == 0){
            linearLayout.addView(titleTextView, titleTextViewParams);
        }else{
            titleTextViewParams.setMarginStart(appController.returnPixelFromDPI(10));
            linearLayout.addView(titleTextView, titleTextViewParams);
        }
    }



    /**
     * A null padding leaves the TextView's default. Otherwise padding p goes on both sides and p/2
     * (integer division) on top and bottom, so 25 pixels gives 25 horizontal and 12 vertical.
     */
    private TextView createTextView(String text, int color, Integer padding){
        TextView titleTextView = new TextView(VaccineDetailActivity.this);
        titleTextView.setTextColor(color);
        titleTextView.setText(text);
        if(padding != null){
            titleTextView.setPadding(padding, padding/2, padding, padding/2);
        }
        return titleTextView;
    }

    /**
     * height is in pixels and callers pass the pixel value of 1dp; the line spans the full width
     * with 5dp margins above and below.
     */
    private View addLineView(int height, LinearLayout linearLayout){
        View lineView = new View(VaccineDetailActivity.this);
        lineView.setBackgroundColor(AppController.colorLightGray);

        LinearLayout.LayoutParams lineViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        lineViewParams.topMargin = appController.returnPixelFromDPI(5);
        lineViewParams.bottomMargin = appController.returnPixelFromDPI(5);
        lineView.setLayoutParams(lineViewParams);
        linearLayout.addView(lineView);

        return lineView;
    }
}
