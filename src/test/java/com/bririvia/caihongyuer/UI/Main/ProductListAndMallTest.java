/*
 * Checks where tapping "use" on a coupon leads. A coupon limited to certain products opens a list
 * fetched by product ids, and a shop-wide coupon opens the mall. A failed fetch closes the list
 * with a toast. Each test goes through useCoupon, which logs in and walks home, profile, then
 * coupons, and ShopWalk.follow returns the next screen started from the one it is given.
 */
package com.bririvia.caihongyuer.UI.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.ShopWalk;
import com.bririvia.caihongyuer.UI.User.UserCouponActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The products a coupon applies to, and the mall for coupons without a product limit. */
@RunWith(RobolectricTestRunner.class)
public class ProductListAndMallTest {
    /**
     * The backend is shared by all tests in the class; answers overridden in a test are reset
     * afterwards.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetBackend() {
        backend.server().reset();
    }

    /** Taps "use" on a coupon of "my coupons". */
    private static UserCouponActivity useCoupon(String couponName) {
        // This login owns the coupons "營养组合券" and "全场通用券" that the tests tap by name.
        AppStart.logIn("20001", "shop-token");
        HomeActivity home = AppStart.startFromSplash();
        ShopWalk.profileTab(home).findViewById(R.id.profile_open_coupon_activity).performClick();
        UserCouponActivity coupons = ShopWalk.follow(home, UserCouponActivity.class);
        ShopWalk.tapText(coupons.findViewById(R.id.my_coupons_linear_layout), couponName);
        return coupons;
    }

    @Test
    public void aCouponForSomeProductsListsThem() throws Exception {
        ProductListActivity list = ShopWalk.follow(useCoupon("营养组合券"), ProductListActivity.class);
        // The product fetch starts after the screen opens, so the test waits for its request and
        // then settles so the response reaches the adapter.
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/product/o2o/product/getByProductIds") != null);
        AppStart.settle();
        JSONObject sent = new JSONObject(backend.server().lastRequest("/serve/product/o2o/product/getByProductIds").body);
        // The coupon's product ids are sent as a JSON array, and two ids give two rows.
        assertEquals("[501,502]", sent.getJSONArray("productIds").toString());
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        ShopWalk.tapText(list.findViewById(R.id.recycler_view), "儿童维生素D滴剂");
        // The tapped product is id 502, passed as the int extra productId; 0 would mean the extra
        // is missing.
        assertEquals(502, ShopWalk.follow(list, ProductDetailsActivity.class).getIntent().getIntExtra("productId", 0));
    }

    @Test
    public void aCouponForTheWholeShopOpensTheMall() {
        // A coupon with no product limit goes straight to the mall instead of a product list.
        ShoppingMallActivity mall = ShopWalk.follow(useCoupon("全场通用券"), ShoppingMallActivity.class);
        ShopWalk.tapText(mall.findViewById(R.id.shopping_mall_page), "婴儿益生菌粉");
        assertEquals(501, ShopWalk.follow(mall, ProductDetailsActivity.class).getIntent().getIntExtra("productId", 0));
    }

    @Test
    public void aFailedProductListClosesTheScreen() {
        // Code 1 from the product fetch should toast its msg and finish the list screen.
        backend.server().answer("/serve/product/o2o/product/getByProductIds", "{\"code\":1,\"msg\":\"商品已下架\"}");
        ProductListActivity list = ShopWalk.follow(useCoupon("营养组合券"), ProductListActivity.class);
        // Finishing happens after the async reply, so the test waits for it before asserting.
        AppStart.idleUntil(list::isFinishing);
        assertEquals("商品已下架", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }
}
