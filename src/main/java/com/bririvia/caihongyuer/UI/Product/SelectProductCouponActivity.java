/*
 * Lists the coupons passed in as a JSON string extra named data, drawing the available array first
 * and the unavailable one after, and lets the user pick an available coupon. Picking one returns
 * that coupon's JSON as the data extra with RESULT_OK and closes the screen, while backing out
 * sets no result. Both exits go through onBackPressed, which adds a slide transition.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectProductCouponActivity extends AppCompatActivity {
    private AppController appController;
    private LinearLayout coupons_linear_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_product_coupon);

        try{
            // 返回按钮
            findViewById(R.id.back).setOnClickListener(v->onBackPressed());

            appController = (AppController) getApplication();
            coupons_linear_layout = findViewById(R.id.coupons_linear_layout);

            // A missing or malformed data extra throws here, and the catch below closes the
            // screen.
            JSONObject data = new JSONObject(getIntent().getExtras().getString("data"));
            System.out.println(data);

            addCoupons(data.getJSONArray("availableCoupons"), true);
            addCoupons(data.getJSONArray("notAvailableCoupons"), false);

            // The empty-state view shows only when both coupon arrays are empty.
            findViewById(R.id.no_coupons_layout).setVisibility(data.getJSONArray("availableCoupons").length() == 0 && data.getJSONArray("notAvailableCoupons").length() == 0? View.VISIBLE: View.GONE);

        }catch (Exception e){
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both exits, back and picking a coupon, pass through here, so both play this slide pair.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Adds one row per coupon; usable is true for the available array and false for the
     * unavailable one.
     */
    private void addCoupons(JSONArray couponsArray, boolean usable) throws Exception{
        LayoutInflater inflater = LayoutInflater.from(this);
        for(int i=0; i<couponsArray.length(); i++){
            JSONObject coupon = couponsArray.getJSONObject(i);

            View view;

            // optInt yields 0 for a missing field, so a coupon with no status counts as status 0,
            // and one with no type gets the white layout.
            int type = coupon.optInt("type");
            int status = coupon.optInt("status");
            if(type == 1 && status == 0 && usable){ // 红色券需要过滤条件都符合
                view = inflater.inflate(R.layout.user_coupon_item_red, coupons_linear_layout, false);
            }else if(type == 2 && status == 0 && usable){ // 粉色券需要过滤条件都符合
                view = inflater.inflate(R.layout.user_coupon_item_pink, coupons_linear_layout, false);
            }else{// 这个时候是白色券，即过期券，或者非满足条件的券
                view = inflater.inflate(R.layout.user_coupon_item_white, coupons_linear_layout, false);
            }

            appController.setTextOnTextView(view, R.id.coupon_name, coupon.optString("name"));
            appController.setTextOnTextView(view, R.id.coupon_description, coupon.optString("description"));
            appController.setTextOnTextView(view, R.id.coupon_typeName, coupon.optString("typeName"));
            appController.setTextOnTextView(view, R.id.coupon_priceCondition, coupon.optString("priceCondition"));
            appController.setTextOnTextView(view, R.id.coupon_discount, appController.correctPrice(coupon.optString("discount")));
            appController.setTextOnTextView(view, R.id.coupon_beginDate_endDate, coupon.optString("beginDate") + "-" + coupon.optString("endDate"));

            // Only a status 0 coupon from the available array is selectable; its action button is
            // hidden and an unchecked box is shown instead.
            if(status == 0 && usable){ // 有效且满足条件的优惠券
                view.findViewById(R.id.coupon_click_button).setVisibility(View.INVISIBLE);
                ImageView checkImage = view.findViewById(R.id.coupon_checkbox_img);
                checkImage.setVisibility(View.VISIBLE);
                checkImage.setImageResource(R.drawable.ic_checkbox_red_unchecked);
                view.setOnClickListener( v -> {
                    checkImage.setImageResource(R.drawable.ic_checkbox_red_checked);
                    YoYo.with(Techniques.Pulse).duration(250).playOn(checkImage);

                    // 延时然后设置选中优惠券
                    new Handler().postDelayed( ()->{
                        try{
                            Intent intent = new Intent();
                            intent.putExtra("data", coupon.toString());
                            setResult(RESULT_OK, intent);
                            this.onBackPressed();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }, 300);
                });
            }else{ // 过期券或者不满足使用条件的券
                // Unselectable rows hide the expired/used marker image.
                view.findViewById(R.id.coupon_expire_used_image_view).setVisibility(View.INVISIBLE);
            }

            coupons_linear_layout.addView(view);
        }
    }
}
