/*
 * Exercises WebViewActivity and the company page: the url each loads, the script bridge a page
 * uses to call into the app, the file chooser, and a product deep link. openVaccineSearch logs in,
 * starts from splash and opens the page from the home tab. callFromPage then calls the registered
 * bridge object directly, the way the page's script would, so no script needs to run. Before each
 * test the start requests and the location, camera and audio permissions are granted; after it the
 * shared backend is cleared and the WX app is marked as not installed again.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;
import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.CompanyInfoAndWebActivity;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wendu.dsbridge.DWebView;

/** In-app web pages, the calls their script makes into the app, their file chooser; the company page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @Before
    public void allowWhatTheAppAsks() {
        // Grants the start requests and the runtime permissions up front, so the activities find
        // them already granted.
        AppStart.grantStartRequests();
        shadowOf(AppStart.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void reset() {
        backend.server().reset();
        StandInWXAPI.setWXAppInstalled(false);
    }

    /** The vaccine authenticity page, opened from its icon on the home tab. */
    private static WebViewActivity openVaccineSearch() {
        AppStart.logIn("30009", "user-token-30009");
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.authenticity_query).performClick();
        return AppStart.follow(home, WebViewActivity.class);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /** What the page's script does to call the app: DSBridge's call(name, {"data": argument}). */
    private static void callFromPage(WebViewActivity page, String name, Object argument) throws Exception {
        // The bridge is registered under the name _dsbridge, and the shadow hands that object
        // back. call takes the method name and a JSON string whose data field holds the argument.
        DWebView.Bridge bridge = (DWebView.Bridge) shadowOf(webView(page)).getJavascriptInterface("_dsbridge");
        String answer = bridge.call(name, new JSONObject().put("data", argument).toString());
        // Each call must answer with code 0, or the test fails here.
        assertEquals(0, new JSONObject(answer).getInt("code"));
    }

    @Test
    public void theVaccineSearchPageCallsTheAppThroughItsScript() throws Exception {
        WebViewActivity page = openVaccineSearch();
        // The page opens at the VaccineSearch address with the app's top bar hidden.
        assertEquals("https://testapp.example/app-web/VaccineSearch", shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.top_part).getVisibility());

        // productDetail with the string "1024" starts ProductDetailsActivity with productId as the
        // int 1024.
        callFromPage(page, "productDetail", "1024");
        Intent product = shadowOf(page).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1024, product.getIntExtra("productId", 0));

        // The share call passes title, description and url as a JSON string inside data; the app
        // answers by expanding its share sheet.
        callFromPage(page, "VaccineSearchWechat", new JSONObject().put("title", "疫苗真伪查询").put("description", "扫码查验疫苗批号")
                .put("url", "https://app.example/app-web/VaccineSearch").toString());
        AppStart.settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(page.findViewById(R.id.share_post_bottom_sheet)).getState());
        // the page gave no image: the link is shared without one
        StandInWXAPI.setWXAppInstalled(true);
        // Once the WX app counts as installed, sharing to chat starts WXEntryActivity; the start
        // comes some time after the click, hence the wait.
        page.findViewById(R.id.share_wechat_chat).performClick();
        AppStart.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(WXEntryActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // VaccineSearchBack, even with an empty argument, closes the page.
        callFromPage(page, "VaccineSearchBack", "");
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePagesFileChooserIsAnsweredFromTheGalleryOrCancelled() {
        WebViewActivity page = openVaccineSearch();
        WebChromeClient chrome = shadowOf(webView(page)).getWebChromeClient();
        // Two callbacks, each recording whether it was called and with what, so the cancel and the
        // gallery answer can be told apart.
        Uri[][] answers = new Uri[2][];
        boolean[] answered = new boolean[2];
        ValueCallback<Uri[]> first = uris -> { answered[0] = true; answers[0] = uris; };
        ValueCallback<Uri[]> second = uris -> { answered[1] = true; answers[1] = uris; };
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(page.findViewById(R.id.attach_to_chat_layout));

        // Returning true means the app took over the chooser, and the attach sheet expands.
        assertTrue(chrome.onShowFileChooser(webView(page), first, null));
        AppStart.settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // Tapping the dim area cancels: the first callback is called with null rather than left
        // pending.
        page.findViewById(R.id.dim_view).performClick();
        assertTrue(answered[0]);
        assertNull(answers[0]);

        chrome.onShowFileChooser(webView(page), second, null);
        AppStart.settle();
        page.findViewById(R.id.open_gallery).performClick();
        AppStart.settle();
        // Gallery starts a GET_CONTENT picker for result. Feeding back RESULT_OK with a photo uri
        // answers the second callback with a one-element array holding that uri.
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/77");
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, answers[1]);
    }

    @Test
    public void theProductLinkOpensTheProductPage() {
        // A product deep link with productId 88 opens WebViewActivity on the product page for id
        // 88, and the page stays open.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("caihongyuer://product?productId=88"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
        assertEquals("https://testapp.shop-portal.example/app-web/misc/ProductDetail?id=88", shadowOf(webView(page)).getLastLoadedUrl());
        assertFalse(page.isFinishing());
    }

    @Test
    public void theCompanyPageShowsItsQualificationPageAndItsInstitutionsByArea() throws Exception {
        AppStart.logIn("30010", "user-token-30010");
        // Built directly, without splash; the first child of content_layout is a WebView already
        // loaded with the qualification page.
        CompanyInfoAndWebActivity company = Robolectric.buildActivity(CompanyInfoAndWebActivity.class).setup().get();
        ViewGroup content = company.findViewById(R.id.content_layout);
        assertEquals("https://testapp.clinic.example/app-web/certificationProd", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

        // The institutions tab fills its grid with a delay, so the test waits for the adapter to
        // hold 2 items.
        company.findViewById(R.id.cooperating_institution).performClick();
        RecyclerView grid = content.findViewById(R.id.recycler_view);
        AppStart.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        LinearLayout areas = content.findViewById(R.id.tabs_linear_layout);
        // Three area tabs, with the all tab first and a district after it.
        assertEquals(3, areas.getChildCount());
        assertEquals("全部", ((TextView) areas.getChildAt(0).findViewById(R.id.tab_title)).getText().toString());
        assertEquals("徐汇区", ((TextView) areas.getChildAt(1).findViewById(R.id.tab_title)).getText().toString());
        assertEquals(2, grid.getAdapter().getItemCount());

        // Picking a district queries getChannelsInCity again. Because the earlier load used the
        // same path, the wait looks for the picked tab's code in the body.
        areas.getChildAt(1).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/social/getChannelsInCity").body.contains("310104"));
        JSONObject sent = new JSONObject(backend.server().lastRequest("/social/getChannelsInCity").body);
        assertEquals("徐汇区", sent.getString("area"));
        // The body names the area, and the uid header carries the logged-in user id 30010.
        assertEquals("30010", backend.server().lastRequest("/social/getChannelsInCity").headers.get("uid"));
    }
}
