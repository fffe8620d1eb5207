/*
 * Robolectric tests of reviews on vaccine orders, run against StandInBackend. They cover writing a
 * review with stars, words and a gallery photo, reading one's own review, listing a vaccine's
 * reviews from its product page, and the checks and server refusals on sending. Screens are
 * reached through UgcSteps, and what the app sent is checked by reading the server's last recorded
 * request per path. The backend is one class rule shared by all tests, so recorded requests and
 * canned answers are cleared after each test.
 */
package com.bririvia.caihongyuer.UI.UGCProductReview;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.Product.SearchProductsActivity;
import com.bririvia.caihongyuer.UI.Product.ShoppingCategoryPageActivity;
import com.bririvia.caihongyuer.UI.Product.VaccineProductDetailsActivity;
import com.bririvia.caihongyuer.UI.UGC.UgcSteps;
import com.bririvia.caihongyuer.UI.VaccineOrder.VaccineOrderListActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reviews of finished vaccine orders: writing one, reading mine, a vaccine's reviews, the review feed. */
@RunWith(RobolectricTestRunner.class)
public class ProductReviewTest {
    /**
     * One backend serves every test in the class, and the texts the tests assert come from its
     * default answers.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetBackend() {
        // Without this, a canned refusal or a recorded request from one test would still be there
        // in the next.
        backend.server().reset();
    }

    private static JSONObject lastBody(String path) {
        return UgcSteps.lastBody(backend.server(), path);
    }

    /** My vaccine orders, from the profile tab. */
    private static VaccineOrderListActivity myVaccineOrders() {
        // Permissions and a location are set before the home screen starts, so the screens it
        // opens need not ask.
        UgcSteps.allowPermissionsAndLocate();
        HomeActivity home = AppStart.startOnProfileTab("u100", "tok100");
        home.findViewById(R.id.vaccine_order_status_all_orders).performClick();
        return UgcSteps.follow(home, VaccineOrderListActivity.class);
    }

    private static CreateUGCProductReviewActivity reviewTheFluVaccineOrder() {
        VaccineOrderListActivity orders = myVaccineOrders();
        // The order row is found by the vaccine name it shows. If no row shows it, rowWithText
        // returns null and the next line fails with a NullPointerException.
        View order = UgcSteps.rowWithText(orders.findViewById(R.id.recycler_view), "流感疫苗（四价）");
        order.findViewById(R.id.review_vaccine_order).performClick();
        return UgcSteps.follow(orders, CreateUGCProductReviewActivity.class);
    }

    /** Touches the star row at the given star (1 to 5). */
    private static void rate(View stars, int star) {
        // Touches the middle of the chosen fifth of the bar: for a row 500 px wide and star 4, x =
        // 500 × 3.5 / 5 = 350. The down and up events share one time and place, making a tap with
        // no movement, and the row must already be laid out for its width to be non-zero.
        float x = stars.getWidth() * (star - 0.5f) / 5;
        long now = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, stars.getHeight() / 2f, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, stars.getHeight() / 2f, 0));
    }

    private static void addGalleryPhoto(CreateUGCProductReviewActivity review, String name) throws Exception {
        ((ViewGroup) review.findViewById(R.id.product_review_media_items_flex_layout)).getChildAt(0).performClick();
        AppStart.settle();
        review.findViewById(R.id.open_gallery).performClick();
        UgcSteps.pick(review, UgcSteps.galleryPhoto(name));
    }

    @Test
    public void reviewAFinishedVaccineOrderThenBrowseTheReviewsAndOpenTheCategory() throws Exception {
        CreateUGCProductReviewActivity review = reviewTheFluVaccineOrder();
        assertEquals("流感疫苗（四价）", text(review.findViewById(R.id.product_info_layout), R.id.productName));
        rate(review.findViewById(R.id.product_ratings_view), 4);
        ((EditText) review.findViewById(R.id.ugc_content_edit_text)).setText("护士很专业，宝宝只哭了一下");
        addGalleryPhoto(review, "clinic.jpg");
        assertEquals(2, ((ViewGroup) review.findViewById(R.id.product_review_media_items_flex_layout)).getChildCount());

        review.findViewById(R.id.create_product_review).performClick();
        // Sending runs asynchronously, so the test waits until the create request is recorded
        // before reading its header and body.
        AppStart.idleUntil(() -> backend.server().lastRequest("/common/user/userComment/create") != null);
        assertEquals("tok100", backend.server().lastRequest("/common/user/userComment/create").headers.get("token"));
        JSONObject sent = lastBody("/common/user/userComment/create");
        assertEquals(9002, sent.getInt("vaccineOrderId"));
        assertEquals(4, sent.getInt("star"));
        assertEquals("护士很专业，宝宝只哭了一下", sent.getString("content"));
        JSONArray images = sent.getJSONArray("imgList");
        assertEquals(1, images.length());
        // The image entry is an https URL and not the local file, so the photo was uploaded before
        // create was sent.
        assertTrue(images.getJSONObject(0).getString("file").matches("https://img\\.reviews\\.example/\\w+\\.jpg"));

        // the app starts again on the review feed of the discover tab
        HomeActivity home = UgcSteps.follow(review, HomeActivity.class);
        // follow has returned the HomeActivity that the review screen started, and by then the
        // review screen itself must be finishing.
        assertTrue(review.isFinishing());
        AppStart.idleUntil(() -> backend.server().lastRequest("/common/user/userComment/list") != null);
        // The feed asks for its first page with pageNum 1.
        assertEquals("1", backend.server().lastRequest("/common/user/userComment/list").queryParameter("pageNum"));
        RecyclerView feed = UgcSteps.discoverPage(home).findViewById(R.id.recycler_view);
        View first = UgcSteps.row(feed, 0);
        assertEquals("接种点环境很好，护士很耐心，宝宝打完没哭。", text(first, R.id.ugc_content_text));
        assertEquals("13价肺炎球菌疫苗", text(first, R.id.productName));
        assertEquals("1260个小伙伴已下单", text(first, R.id.saleCount));
        first.findViewById(R.id.open_product_info).performClick();
        ShoppingCategoryPageActivity category = UgcSteps.follow(home, ShoppingCategoryPageActivity.class);
        // The category screen receives its target as a JSON string in the data extra. The test
        // reads the name and both content fields back from it.
        JSONObject opened = new JSONObject(category.getIntent().getStringExtra("data"));
        assertEquals("肺炎疫苗", opened.getString("name"));
        assertEquals(3, opened.getInt("content1"));
        assertEquals(31, opened.getInt("content2"));
    }

    @Test
    public void readMyReviewOfAnOrder() throws Exception {
        VaccineOrderListActivity orders = myVaccineOrders();
        View order = UgcSteps.rowWithText(orders.findViewById(R.id.recycler_view), "儿童入园体检");
        order.findViewById(R.id.view_vaccine_order_review).performClick();
        UGCReviewDetailsActivity mine = UgcSteps.follow(orders, UGCReviewDetailsActivity.class);
        RecyclerView list = mine.findViewById(R.id.recycler_view);
        View only = UgcSteps.row(list, 0);
        // row() already waited for the list to fill, so the detail request has been recorded by
        // now.
        assertEquals("880", backend.server().lastRequest("/common/user/userComment/detail").queryParameter("id"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("接种点环境很好，护士很耐心，宝宝打完没哭。", text(only, R.id.ugc_content_text));
        // When one's own review is read, its product block is hidden.
        assertEquals(View.GONE, only.findViewById(R.id.product_info_layout).getVisibility());
    }

    @Test
    public void readAllReviewsOfAVaccine() throws Exception {
        AppStart.logIn("u100", "tok100");
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_shopping_tab).performClick();
        AppStart.settle();
        home.findViewById(R.id.search_products_bar).performClick();
        SearchProductsActivity search = UgcSteps.follow(home, SearchProductsActivity.class);
        // tapText climbs to a clickable ancestor, so the search chip and the product row are
        // tapped wherever the text sits inside them.
        UgcSteps.tapText(search.findViewById(R.id.hot_search_layout), "HPV疫苗");
        UgcSteps.tapText(search.findViewById(R.id.all_products_vaccine_products_recycler_view), "九价HPV疫苗");
        VaccineProductDetailsActivity vaccine = UgcSteps.follow(search, VaccineProductDetailsActivity.class);
        vaccine.findViewById(R.id.vaccine_product_reviews_see_all).performClick();
        VaccineProductUGCReviewListActivity reviews = UgcSteps.follow(vaccine, VaccineProductUGCReviewListActivity.class);
        RecyclerView list = reviews.findViewById(R.id.recycler_view);
        View second = UgcSteps.row(list, 1);
        // The per-vaccine list is asked for with the vaccine's id in vaccineInfoId.
        assertEquals("88", backend.server().lastRequest("/common/user/userComment/list2").queryParameter("vaccineInfoId"));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("小鱼", text(second, R.id.user_nickname));
        assertEquals("预约很方便，就是排队有点久。", text(second, R.id.ugc_content_text));
        assertEquals(View.GONE, second.findViewById(R.id.product_info_layout).getVisibility());
    }

    @Test
    public void aReviewNeedsStarsAndWords() throws Exception {
        CreateUGCProductReviewActivity review = reviewTheFluVaccineOrder();
        View send = review.findViewById(R.id.create_product_review);
        ((EditText) review.findViewById(R.id.ugc_content_edit_text)).setText("很好");
        // The rating is checked before the words: text with no stars gets the score toast.
        send.performClick();
        assertEquals("请选择综合评分", ShadowToast.getTextOfLatestToast());
        rate(review.findViewById(R.id.product_ratings_view), 5);
        ((EditText) review.findViewById(R.id.ugc_content_edit_text)).setText(" ");
        send.performClick();
        assertEquals("请填写评论内容", ShadowToast.getTextOfLatestToast());
        // settle lets any asynchronous send run before the test asserts that no create request
        // reached the server.
        AppStart.settle();
        assertNull(backend.server().lastRequest("/common/user/userComment/create"));
    }

    @Test
    public void aRefusedReviewCanBeSentAgainWithTheSamePhoto() throws Exception {
        CreateUGCProductReviewActivity review = reviewTheFluVaccineOrder();
        rate(review.findViewById(R.id.product_ratings_view), 5);
        ((EditText) review.findViewById(R.id.ugc_content_edit_text)).setText("很方便");
        addGalleryPhoto(review, "card.jpg");
        // The canned answer makes the next create request fail with code 500 and a message, which
        // the app shows as a toast.
        backend.server().answer("/common/user/userComment/create", "{\"code\":500,\"msg\":\"该订单已评价\"}");
        View send = review.findViewById(R.id.create_product_review);
        send.performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/common/user/userComment/create") != null);
        AppStart.settle();
        assertEquals("该订单已评价", ShadowToast.getTextOfLatestToast());
        // After the refusal the send button must be clickable again, so a failed send gives the
        // button back.
        assertTrue(send.isClickable());

        // reset drops both the canned refusal and the first recorded request, so the next create
        // request found is the retry.
        backend.server().reset();
        send.performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/common/user/userComment/create") != null);
        // The retry still carries one image, so the photo from the first attempt is kept without
        // being picked again.
        assertEquals(1, lastBody("/common/user/userComment/create").getJSONArray("imgList").length());
        assertNotNull(UgcSteps.follow(review, HomeActivity.class));
    }
}
