/*
 * Drives the coupon screen from the profile tab against the shared backend rule and checks
 * listing, using, claiming and the free gift choice. Each test reaches UserCouponActivity either
 * through the profile tab or by building it straight from an intent. couponCard turns a visible
 * coupon name into its whole card so that buttons and clicks act on the right row. Answers given
 * through backend.server() and the requests it records live on the class rule, so tearDown clears
 * them after every test.
 */
package com.bririvia.caihongyuer.UI.User;

import static com.bririvia.caihongyuer.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My coupons, using one, claiming coupons and the free gift. */
@RunWith(RobolectricTestRunner.class)
public class UserCouponsTest {
    /**
     * One backend serves every test in the class, so any answer a test sets stays in force until
     * tearDown resets it.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        // Without this reset, a refusal answer such as the one in
        // aRefusedClaimShowsTheServersReason would also apply to the tests that run after it.
        backend.server().reset();
    }

    /**
     * Logs in as u100 and taps the profile entry, so the coupon list loads through the same path a
     * user takes.
     */
    private static UserCouponActivity openCoupons() {
        HomeActivity home = AppStart.startOnProfileTab("u100", "t100");
        home.findViewById(R.id.profile_open_coupon_activity).performClick();
        return AppStart.reach(home, UserCouponActivity.class);
    }

    /** The coupon card, a child of the list, that shows this coupon name. */
    private static View couponCard(LinearLayout list, String name) {
        // The list fills asynchronously, so the lookup waits for the name to appear before it
        // asserts.
        AppStart.idleUntil(() -> withText(list, name) != null);
        View view = withText(list, name);
        assertNotNull(name + " is not listed", view);
        // Climbs from the matched text to the ancestor whose parent is the list itself, which is
        // the coupon's card. The loop relies on the found view lying inside list.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void myCouponsAndUseOneOnItsProduct() {
        UserCouponActivity coupons = openCoupons();
        LinearLayout mine = coupons.findViewById(R.id.my_coupons_linear_layout);
        View used = couponCard(mine, "新人券");
        // A used coupon, the 新人券 here, shows no action button at all.
        assertEquals(View.GONE, used.findViewById(R.id.coupon_click_button).getVisibility());
        View usable = couponCard(mine, "益生菌专享券");
        assertEquals("去使用", ((android.widget.TextView) usable.findViewById(R.id.coupon_click_button)).getText().toString());

        usable.performClick();
        // The extra defaults to 0, so a missing productId fails against the 501 the usable coupon
        // points at.
        assertEquals(501, AppStart.started(coupons, ProductDetailsActivity.class).getIntExtra("productId", 0));
    }

    @Test
    public void claimACouponAndTheFreeGift() throws Exception {
        UserCouponActivity coupons = openCoupons();
        // The new-coupons tab is tapped only after tab_red_card has become visible, which shows
        // that the screen's first load has finished.
        AppStart.idleUntil(() -> coupons.findViewById(R.id.tab_red_card).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, coupons.findViewById(R.id.tab_red_card).getVisibility());
        coupons.findViewById(R.id.new_coupons_tab).performClick();

        couponCard(coupons.findViewById(R.id.new_coupons_linear_layout), "疫苗预约立减券").performClick();
        AppStart.idleUntil(() -> "优惠券领取成功".equals(ShadowToast.getTextOfLatestToast()));
        // The claim request body names the clicked coupon by its couponId, 61 for this card.
        assertEquals(61, new JSONObject(backend.server().lastRequest("/serve/product/coupon/record/getCoupon").body).getInt("couponId"));

        LinearLayout gifts = coupons.findViewById(R.id.o2o_coupons_layout);
        // Both gift rows must exist before the heading and checkboxes are read. The heading text
        // says that one of two may be chosen.
        AppStart.idleUntil(() -> gifts.getChildCount() == 2);
        assertEquals("以下福利2选1", ((android.widget.TextView) coupons.findViewById(R.id.o2o_coupons_num)).getText().toString());
        coupons.findViewById(R.id.select_o2o).performClick();
        // Tapping select with nothing checked only shows the select_atleast_one toast.
        assertEquals(coupons.getString(R.string.select_atleast_one), ShadowToast.getTextOfLatestToast());

        ((CheckBox) gifts.getChildAt(0).findViewById(R.id.select_gift_checkbox)).setChecked(true);
        ((CheckBox) gifts.getChildAt(1).findViewById(R.id.select_gift_checkbox)).setChecked(true);
        // Checking the second gift clears the first, so at most one gift is ever selected.
        assertEquals(false, ((CheckBox) gifts.getChildAt(0).findViewById(R.id.select_gift_checkbox)).isChecked());
        coupons.findViewById(R.id.select_o2o).performClick();
        // The freeGet request is sent asynchronously; settle lets its answer and the resulting
        // toast arrive before the assertions.
        AppStart.idleUntil(() -> backend.server().lastRequest("/app/merchant/promotion/gift/record/freeGet") != null);
        AppStart.settle();
        assertEquals(72, new JSONObject(backend.server().lastRequest("/app/merchant/promotion/gift/record/freeGet").body).getInt("promotionGiftId"));
        assertEquals("恭喜您，VIP权益及育儿课程月卡领取成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedClaimShowsTheServersReason() {
        // This test builds the activity directly, so it must log in itself rather than go through
        // openCoupons.
        AppStart.logIn("u100", "t100");
        backend.server().answer("/serve/product/coupon/record/getCoupon", "{\"code\":2,\"msg\":\"优惠券已领完\"}");
        // open_tab 2 opens the screen on the new-coupons tab, so no tab tap is needed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCouponActivity.class).putExtra("open_tab", 2);
        UserCouponActivity coupons = Robolectric.buildActivity(UserCouponActivity.class, intent).setup().get();
        View card = couponCard(coupons.findViewById(R.id.new_coupons_linear_layout), "疫苗预约立减券");
        card.performClick();
        AppStart.idleUntil(() -> "优惠券已领完".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("优惠券已领完", ShadowToast.getTextOfLatestToast());
        // After a refused claim the card stays clickable, so the user can try again.
        assertEquals(true, card.isClickable());
    }
}
