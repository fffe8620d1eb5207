package com.bririvia.caihongyuer.UI.Product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The address list, a new address with the region picker, edit, default and delete. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingAddressTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetBackend() {
        backend.server().reset();
    }

    /**
     * The address list is only reachable for a logged-in user, through the profile page.
     */
    private static ShoppingAddressActivity openAddresses() {
        AppStart.logIn("20001", "shop-token");
        HomeActivity home = AppStart.startFromSplash();
        ShopWalk.profileTab(home).findViewById(R.id.profile_open_my_addresses).performClick();
        return ShopWalk.follow(home, ShoppingAddressActivity.class);
    }

    private static View row(ShoppingAddressActivity addresses, int position) {
        RecyclerView list = addresses.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * This counts every recorded list request, not only the latest one; the count relies on each
     * request's `toString` containing its path.
     */
    private static int addressListRequests() {
        int count = 0;
        for (Object request : backend.server().requests()) {
            if (request.toString().contains("/common/user/address/myAddressList")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void createAnAddressPickingTheRegionLevelByLevel() throws Exception {
        ShoppingAddressActivity addresses = openAddresses();
        assertEquals(2, ((RecyclerView) addresses.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("广东省深圳市南山区科技园南路88号", ((TextView) row(addresses, 0).findViewById(R.id.address)).getText().toString());

        addresses.findViewById(R.id.create_address).performClick();
        CreateAddressActivity create = ShopWalk.follow(addresses, CreateAddressActivity.class);
        ((EditText) create.findViewById(R.id.address_name)).setText("张敏");
        ((EditText) create.findViewById(R.id.address_mobile)).setText("13700137000");
        ((EditText) create.findViewById(R.id.address_detail)).setText("深南大道100号");
        create.findViewById(R.id.save).performClick();
        // Saving without a region is refused with a toast even when name, mobile and detail are
        // filled.
        assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast());

        create.findViewById(R.id.address_region_layout).performClick();
        AppStart.settle();
        View picker = create.findViewById(R.id.address_region_view_pager);
        // Each tap loads the next level: the province's cities, then the city's districts.
        ShopWalk.tapText(picker, "广东省");
        ShopWalk.tapText(picker, "深圳市");
        ShopWalk.tapText(picker, "福田区");
        // The districts request names the city picked one step earlier.
        assertEquals("440300", backend.server().lastRequest("/common/system/chinese/area/districts").queryParameter("cityId"));
        // Picking the last level closes the picker and writes the three names joined by spaces.
        assertEquals(View.GONE, create.findViewById(R.id.address_region_picker).getVisibility());
        assertEquals("广东省 深圳市 福田区", ((TextView) create.findViewById(R.id.address_region)).getText().toString());

        int listsBefore = addressListRequests();
        create.findViewById(R.id.save).performClick();
        // Saving finishes the editor; its result has to reach the list before the reload can be
        // seen.
        ShopWalk.returnResult(addresses, create);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/common/user/address/create").body);
        assertEquals("张敏", sent.getString("name"));
        assertEquals("13700137000", sent.getString("mobile"));
        assertEquals("深南大道100号", sent.getString("address"));
        // The district picked in the picker is sent as `areaId`.
        assertEquals(440304, sent.getInt("areaId"));
        assertFalse(sent.getBoolean("defaultAddress"));
        // A new address goes only to `create`; the editor picks `update` only when it was opened
        // on an existing address.
        assertNull(backend.server().lastRequest("/common/user/address/update"));
        // Back on the list, the addresses are loaded again.
        assertEquals(listsBefore + 1, addressListRequests());
    }

    @Test
    public void editSetDefaultAndDeleteAnAddress() throws Exception {
        ShoppingAddressActivity addresses = openAddresses();
        row(addresses, 0).findViewById(R.id.edit_address).performClick();
        CreateAddressActivity edit = ShopWalk.follow(addresses, CreateAddressActivity.class);
        // Opened from a row, the same editor shows the edit title and fills in the row's fields.
        assertEquals("编辑收货地址", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        assertEquals("广东省 深圳市 南山区", ((TextView) edit.findViewById(R.id.address_region)).getText().toString());
        EditText detail = edit.findViewById(R.id.address_detail);
        assertEquals("科技园南路88号", detail.getText().toString());
        detail.setText("科技园南路99号");
        edit.findViewById(R.id.save).performClick();
        ShopWalk.returnResult(addresses, edit);
        JSONObject updated = new JSONObject(backend.server().lastRequest("/common/user/address/update").body);
        assertEquals(71, updated.getInt("addressId"));
        assertEquals("科技园南路99号", updated.getString("address"));
        // The region was not touched, so the stored district is sent back unchanged.
        assertEquals(440305, updated.getInt("areaId"));
        assertTrue(updated.getBoolean("defaultAddress"));

        ((CheckBox) row(addresses, 1).findViewById(R.id.defaultAddress_checkBox)).setChecked(true);
        AppStart.idleUntil(() -> backend.server().lastRequest("/common/user/address/setDefault") != null);
        assertEquals("{\"addressId\":72,\"defaultAddress\":true}", backend.server().lastRequest("/common/user/address/setDefault").body);

        // Lets the set-default answer be handled before the delete begins.
        AppStart.settle();
        row(addresses, 1).findViewById(R.id.delete_address).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/common/user/address/delete") != null);
        // Delete sends only the address id, and only after the dialog is confirmed.
        assertEquals("{\"addressId\":72}", backend.server().lastRequest("/common/user/address/delete").body);
    }

    @Test
    public void aRefusedDefaultIsUndone() {
        // Code 1 with a message makes the server refuse; the screen shows that message.
        backend.server().answer("/common/user/address/setDefault", "{\"code\":1,\"msg\":\"设置失败\"}");
        ShoppingAddressActivity addresses = openAddresses();
        CheckBox second = row(addresses, 1).findViewById(R.id.defaultAddress_checkBox);
        second.setChecked(true);
        AppStart.idleUntil(() -> backend.server().lastRequest("/common/user/address/setDefault") != null);
        AppStart.settle();
        assertEquals("设置失败", ShadowToast.getTextOfLatestToast());
        // On refusal the checkbox is set back, so the list does not show a default the server
        // rejected.
        assertFalse(second.isChecked());
    }
}
