package com.bririvia.caihongyuer.UI.Product;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A product, its spec, the cart; customer service from the product page. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsAndCartTest {
    /**
     * Static class rule, so one backend lives for all tests of the class; this is why
     * `resetBackend` clears it after each one.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetBackend() {
        // Clears canned answers and recorded requests so `lastRequest` in the next test only sees
        // that test's calls.
        backend.server().reset();
    }

    /**
     * Logging in has to come before `startFromSplash`, so the app starts as that user; with
     * `false` the app starts as a guest.
     */
    private static ProductDetailsActivity openProduct(boolean loggedIn) {
        if (loggedIn) {
            AppStart.logIn("20001", "shop-token");
        }
        HomeActivity home = AppStart.startFromSplash();
        ShopWalk.tapText(ShopWalk.shopTab(home), "婴儿益生菌粉");
        return ShopWalk.follow(home, ProductDetailsActivity.class);
    }

    private static View cartRow(ShoppingCartListActivity cart, int position) {
        RecyclerView list = cart.findViewById(R.id.recycler_view);
        // `findViewHolderForAdapterPosition` returns null for a position not laid out, so this
        // fails on a row that is not on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void chooseSpecAddToCartAndManageTheCart() throws Exception {
        ProductDetailsActivity product = openProduct(true);
        assertEquals("婴儿益生菌粉", text(product.getWindow().getDecorView(), R.id.product_name));
        assertEquals("¥128/盒", text(product.getWindow().getDecorView(), R.id.product_pay_price));
        // The pay price carries the unit and the list price does not.
        assertEquals("¥168", text(product.getWindow().getDecorView(), R.id.product_price));

        // For a logged-in user this opens the spec bottom sheet instead of adding straight away.
        product.findViewById(R.id.add_to_cart).performClick();
        AppStart.settle();
        View sheet = product.findViewById(R.id.product_specifications_bottom_sheet);
        // The only spec group opens with its first choice made.
        assertEquals("已选择：30袋装", text(sheet, R.id.selected_product_specification));
        assertEquals("库存：20件", text(sheet, R.id.selected_product_stock));
        ShopWalk.tapText(sheet, "60袋装");
        // The 60袋装 choice has no stock, and the sheet says so before any request is made.
        assertEquals("库存：0件(库存不足)", text(sheet, R.id.selected_product_stock));
        sheet.findViewById(R.id.confirm).performClick();
        // Confirming with stock 0 is refused locally with a toast, and no add request is sent.
        assertEquals("库存不足，请减少购买数量", ShadowToast.getTextOfLatestToast());
        ShopWalk.tapText(sheet, "30袋装");
        // Quantity starts at 1, so one tap gives 2, within the stock of 20 shown for 30袋装.
        sheet.findViewById(R.id.increment_product_quantity).performClick();
        assertEquals("2", text(sheet, R.id.product_quantity_text));
        sheet.findViewById(R.id.confirm).performClick();
        // The add request goes out in the background, so the test waits until the server has
        // recorded it before reading its body.
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/product/cartItem/add") != null);
        AppStart.settle();
        JSONObject added = new JSONObject(backend.server().lastRequest("/serve/product/cartItem/add").body);
        assertEquals(501, added.getInt("o2oProductId"));
        assertEquals(5011, added.getInt("productMirrorId"));
        assertEquals(2, added.getInt("quantity"));
        assertEquals("已成功添加到购物车", ShadowToast.getTextOfLatestToast());

        product.findViewById(R.id.shopping_cart).performClick();
        ShoppingCartListActivity cart = ShopWalk.follow(product, ShoppingCartListActivity.class);
        // Two cart items but a total of ¥128, so only the first item is counted as checked.
        assertEquals(2, ((RecyclerView) cart.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(" 合计：¥128", text(cart.getWindow().getDecorView(), R.id.total_shopping_cart_price));

        // The second item's data carries no check flag, which counts as unchecked.
        cartRow(cart, 1).findViewById(R.id.shopping_checkbox).performClick();
        AppStart.settle();
        JSONObject checked = new JSONObject(backend.server().lastRequest("/serve/product/cartItem/check").body);
        assertEquals(9002, checked.getInt("cartItemId"));
        assertTrue(checked.getBoolean("check"));
        // The total grows from 128 to 306, so the second item adds ¥178 once checked.
        assertEquals(" 合计：¥306", text(cart.getWindow().getDecorView(), R.id.total_shopping_cart_price));

        // Both are checked now: "select all" unchecks them all.
        cart.findViewById(R.id.select_all_product_cart_txt).performClick();
        AppStart.settle();
        // "Select all" sends one request holding only the flag and no item ids.
        assertEquals("{\"check\":false}", backend.server().lastRequest("/serve/product/cartItem/check").body);

        cartRow(cart, 0).findViewById(R.id.increment_product_quantity).performClick();
        AppStart.settle();
        assertEquals(9001, new JSONObject(backend.server().lastRequest("/serve/product/cartItem/addCount").body).getInt("cartItemId"));
        assertEquals("2", text(cartRow(cart, 0), R.id.product_quantity_text));
        // 256 = 2 × ¥128: the first item at its new quantity of 2.
        assertEquals(" 合计：¥256", text(cart.getWindow().getDecorView(), R.id.total_shopping_cart_price));

        // Edit mode: pick the first item and delete it.
        cart.findViewById(R.id.edit_shopping_cart).performClick();
        AppStart.settle();
        // The edit button switches its label while edit mode is on; the row checkbox now marks
        // rows for deletion instead of sending a check request.
        assertEquals("完成", text(cart.getWindow().getDecorView(), R.id.edit_shopping_cart));
        cartRow(cart, 0).findViewById(R.id.shopping_checkbox).performClick();
        cart.findViewById(R.id.delete_all_shopping_cart_items).performClick();
        // Deletion waits for the confirm dialog, and the remove request is sent only after its
        // positive button.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/product/cartItem/remove") != null);
        AppStart.settle();
        assertEquals("{\"cartItemIds\":[9001]}", backend.server().lastRequest("/serve/product/cartItem/remove").body);
    }

    @Test
    public void aGuestIsSentToLogInToAddToTheCart() {
        ProductDetailsActivity product = openProduct(false);
        product.findViewById(R.id.add_to_cart).performClick();
        Intent next = ShopWalk.nextScreen(product);
        // A guest tapping "add to cart" is sent to the login screen, not the spec sheet.
        assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRefusedQuantityChangeIsReported() {
        // The canned refusal must be set before the cart opens, so the increment gets this answer.
        backend.server().answer("/serve/product/cartItem/addCount", "{\"code\":1,\"msg\":\"库存不足\"}");
        ProductDetailsActivity product = openProduct(true);
        product.findViewById(R.id.shopping_cart).performClick();
        ShoppingCartListActivity cart = ShopWalk.follow(product, ShoppingCartListActivity.class);
        cartRow(cart, 0).findViewById(R.id.increment_product_quantity).performClick();
        AppStart.settle();
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        // After the refusal the total stays at one unit of ¥128, so the quantity was not raised
        // locally.
        assertEquals(" 合计：¥128", text(cart.getWindow().getDecorView(), R.id.total_shopping_cart_price));
    }

    @Test
    public void customerServiceOpensTheChat() throws Exception {
        ProductDetailsActivity product = openProduct(true);
        product.findViewById(R.id.contact_customer_care).performClick();
        // Customer service first asks the server for a conversation; the chat screen opens only
        // after that answer.
        AppStart.idleUntil(() -> backend.server().lastRequest("/conversation/message_company") != null);
        AppStart.settle();
        Intent chat = ShopWalk.nextScreen(product);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen gets the conversation as a JSON string extra, built from the server's
        // answer.
        JSONObject data = new JSONObject(chat.getStringExtra("data"));
        assertEquals("c-crm-shop-1", data.getString("conversation_id"));
        assertEquals("小彩客服", data.getString("friend_name"));
    }
}
