/*
 * Lists districts with their organization counts, taken from a JSON array passed as the "data"
 * extra. Each element must have districtName and num. Each element becomes a padded row, with the
 * bold name at the start and the count at the end, followed by a divider. A missing extra or a
 * malformed entry throws; the catch then stops the build, and any rows already added stay on
 * screen.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import java8.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineProductDistrictInfosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_product_district_infos);
        try {
            findViewById(R.id.back).setOnClickListener((v) -> onBackPressed());
            AppController appController = (AppController) getApplication();
            // A missing extra or a string that is not a JSON array throws here, and the list is
            // left empty.
            JSONArray jsonArray = new JSONArray(getIntent().getExtras().getString("data"));
            LinearLayout orgsInDistricts_info_linear_layout = (LinearLayout) findViewById(R.id.orgsInDistricts_info_linear_layout);

            // Padding of 18 dp, converted by returnPixelFromDPI, above and below every row.
            int verticalSpacing = appController.returnPixelFromDPI(18);
            // Builds a gray TextView with size 14 sp in the given Typeface style. The name and the
            // count in each row both use it.
            BiFunction<String, Integer, TextView> textViewCreator = (text, textStyle) -> {
                TextView textView = new TextView(VaccineProductDistrictInfosActivity.this);
                textView.setText(text);
                textView.setTextColor(AppController.colorGray);
                textView.setTextSize(14);
                textView.setTypeface(null, textStyle);
                return textView;
            };

            // The name sits at the row's start and the count at its end, both vertically centered.
            // Each row gets its own copy of these params, because RelativeLayout keeps a child's
            // measured bounds in them.
            RelativeLayout.LayoutParams districtLayOutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            districtLayOutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            districtLayOutParams.addRule(RelativeLayout.ALIGN_PARENT_START);

            RelativeLayout.LayoutParams numberLayOutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            numberLayOutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            numberLayOutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

            // The dividers span the full width and are 1 pixel high.
            LinearLayout.LayoutParams lineLayOutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

            orgsInDistricts_info_linear_layout.removeAllViews();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject info = jsonArray.getJSONObject(i);

                RelativeLayout layout = new RelativeLayout(VaccineProductDistrictInfosActivity.this);
                layout.setPadding(0, verticalSpacing, 0, verticalSpacing);
                TextView districtNameTextView = textViewCreator.apply(info.getString("districtName"), Typeface.BOLD);
                // The count is wrapped in fixed text, so num 3 gives "共3个". getString throws if
                // num or districtName is missing.
                TextView orgNumberTextView = textViewCreator.apply("共" + info.getString("num") + "个", Typeface.NORMAL);
                layout.addView(districtNameTextView, new RelativeLayout.LayoutParams(districtLayOutParams));
                layout.addView(orgNumberTextView, new RelativeLayout.LayoutParams(numberLayOutParams));
                orgsInDistricts_info_linear_layout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // A divider follows every row, including the last one.
                View line = new View(this);
                line.setBackgroundColor(AppController.colorLightGray_lighter);
                orgsInDistricts_info_linear_layout.addView(line, lineLayOutParams);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
