/*
 * Inflates the shopping page layout into its container and drives a HomeShoppingPage with this
 * activity's lifecycle. It calls onPageCreated once after construction, then onResume, onPause and
 * onPageDestroyed as the activity reaches those states.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

/**
 * The mall on a screen of its own, for coupons that apply to every product. It hosts the same
 * page as the shopping tab of HomeActivity, which is always the shown page here.
 */
public class ShoppingMallActivity extends AppCompatActivity {
    private HomeShoppingPage homeShoppingPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_mall);
        try {
            AppController.setLightStatusBar_White(this, R.id.rootLayout);
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            ViewGroup shopping_mall_page = findViewById(R.id.shopping_mall_page);
            // The view is inflated with the container as parent but not attached, so the
            // container's layout params apply; it is then added explicitly.
            View view = LayoutInflater.from(this).inflate(R.layout.home_shopping_page, shopping_mall_page, false);
            shopping_mall_page.addView(view);
            // The third argument returns true on every call.
            homeShoppingPage = new HomeShoppingPage(this, view, () -> true);
            homeShoppingPage.onPageCreated();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the screen closes it.
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // homeShoppingPage is null only when onCreate failed before the page was built; the same
        // holds in onPause and onDestroy.
        if (homeShoppingPage != null) {
            homeShoppingPage.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (homeShoppingPage != null) {
            homeShoppingPage.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (homeShoppingPage != null) {
            homeShoppingPage.onPageDestroyed();
        }
    }

    @Override
    public void onBackPressed() {
        // The slide animations replace the default exit transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
