package com.bririvia.caihongyuer.UI.SharedViews;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.CameraActivity;
import com.bririvia.caihongyuer.Utility.PayBottomSheet;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import wendu.dsbridge.DWebView;

public class WebViewActivity extends AppCompatActivity {
    private DWebView webView;
    private String mCM;
    /**
     * Pending callback from the single-file openFileChooser path; onActivityResult and the dim
     * view check it before multiFileCallback, so it wins if both are set.
     */
    private ValueCallback<Uri> singleFileCallback;
    /**
     * Pending callback from onShowFileChooser; it gets an array of every picked Uri, or null when
     * the dim view is tapped or an OK result arrives for a request code other than camera or
     * gallery.
     */
    private ValueCallback<Uri[]> multiFileCallback;
    private AppController appController;
    private static final int FCR = 1;
    private BottomSheetBehavior attach_to_chat_layout_bottom_sheet;
    /**
     * Overlay shared by the attachment sheet and the share sheet; both sheets' callbacks show it
     * when expanded and hide it when collapsed.
     */
    private View dim_view;
    /**
     * Set by openWechatPay; onBackPressed collapses it before doing anything else.
     */
    private BottomSheetBehavior pay_bottom_sheet;
    private BottomSheetBehavior postShareBottomSheet;
    /**
     * Header title refreshed after each page load; it stays null when the header is hidden or a
     * static title was given, which keeps onPageFinished from writing to it.
     */
    private TextView title;

    /**
     * Routes a camera or gallery result to whichever file callback is waiting. Gallery results
     * come from Matisse as a list and camera results as the Intent's single data Uri. The
     * single-file callback gets only the first entry and the multi-file callback gets all of them.
     * Results other than RESULT_OK are ignored, so no callback is answered for them. An empty list
     * makes results.get(0) throw; the catch logs it and the collapse below is then skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == OPEN_CAMERA_REQUEST_CODE || requestCode == OPEN_GALLERY_REQUEST_CODE) {
                    List<Uri> results = new ArrayList<>();
                    if(requestCode == OPEN_GALLERY_REQUEST_CODE){
                        results.addAll(Matisse.obtainResult(intent));
                    } else {
                        results.add(intent.getData());
                    }
                    if (singleFileCallback != null) {
                        singleFileCallback.onReceiveValue(results.get(0));
                    } else if (multiFileCallback != null) {
                        Uri[] pathsToSend = new Uri[results.size()];
                        for(int k=0; k<results.size(); k++){
                            pathsToSend[k] = results.get(k);
                        }
                        multiFileCallback.onReceiveValue(pathsToSend);
                    }
                } else {
                    if (singleFileCallback != null) {
                        singleFileCallback.onReceiveValue(null);
                    } else if (multiFileCallback != null) {
                        multiFileCallback.onReceiveValue(null);
                    }
                }
                // Collapsing the sheet also hides dim_view through the sheet's state callback.
                attach_to_chat_layout_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadUrl(String url) {
        if(AppController.PRODUCT_MODE == true){
            url = url.replace("testapp", "app");
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        try {
            webView = findViewById(R.id.web_view);
            // JsApi is registered with no namespace, so page script calls its methods by their
            // bare names.
            webView.addJavascriptObject(new JsApi(), null);
            appController = (AppController) getApplication();
            // Ensures the extras Bundle exists, so the getBoolean and containsKey reads below need
            // no null checks.
            if (getIntent().getExtras() == null) getIntent().putExtras(new Bundle());

            String finalUrl;
            // A non-empty "url" extra wins. Otherwise the product detail page is built from the
            // launching Uri's productId query parameter, e.g. productId=42 gives
            // ...ProductDetail?id=42. With neither present, getData() returns null and the catch
            // at the end closes the screen.
            if(getIntent().getExtras() != null && !getIntent().getExtras().getString("url","").isEmpty()){
                finalUrl = getIntent().getExtras().getString("url", "");
            } else {
                finalUrl = "https://testapp.shop-portal.example/app-web/misc/ProductDetail?id=" + getIntent().getData().getQueryParameter("productId");
            }

            // Point the URL at the production or the test host depending on the build mode
            if (AppController.PRODUCT_MODE == true) {
                finalUrl = finalUrl.replace("testapp", "app");
            } else {
                // The leading slash and dot match only a production host: "/app." becomes
                // "/testapp.", while a URL already on "/testapp." has no "/app." in it and stays
                // unchanged.
                finalUrl = finalUrl.replace("/app.", "/testapp.");
            }
            System.out.println("Opening : " + finalUrl);

            View progress_view = findViewById(R.id.progress_view);

            View top_part = findViewById(R.id.top_part);
            boolean show_top_part = getIntent().getExtras().getBoolean("show_top_part", false);
            if(show_top_part){
                title = findViewById(R.id.title);
                top_part.setVisibility(View.VISIBLE);
                top_part.findViewById(R.id.back).setOnClickListener((View) -> onBackPressed());

                // A static title is set once and title is then nulled, so later page loads never
                // overwrite it.
                if(getIntent().getExtras().containsKey("static_top_part_title")){
                    ((TextView) title).setText(getIntent().getExtras().getString("static_top_part_title"));
                    title = null;
                }
            } else {
                top_part.setVisibility(View.GONE);
            }

            appController.onMessageCenterPush(getIntent().getExtras());

            boolean message_company = getIntent().getExtras().getBoolean("message_company", false);
            if(message_company) {
                View msg = findViewById(R.id.message_company);
                msg.setVisibility(View.VISIBLE);
                msg.setOnClickListener((View) -> {
                    appController.tryMessagingCompany(WebViewActivity.this, msg);
                });
                // Adds a bottom margin of 100 dp, converted to pixels by AppController, under the
                // web view while the messaging button is shown. The cast requires the web view's
                // layout params to be RelativeLayout params.
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) webView.getLayoutParams();
                layoutParams.bottomMargin = appController.returnPixelFromDPI(100);
                webView.setLayoutParams(layoutParams);
            } else {
                findViewById(R.id.message_company).setVisibility(View.GONE);
            }

            // The share button appears only when can_share_json is present. The JSON is parsed
            // once here and keeps the url, title, intro and optional img keys that share() reads.
            // Malformed JSON throws and closes the activity through the outer catch.
            if(getIntent().getExtras().containsKey("can_share_json")) {
                JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("can_share_json"));
                View share = findViewById(R.id.share);
                share.setOnClickListener((View) -> {
                    openPostShareBottomSheet(jsonObject);
                });
                share.setVisibility(View.VISIBLE);
            }

            View attach_to_chat_layout = findViewById(R.id.attach_to_chat_layout);

            // Tapping the overlay cancels a pending file request by answering its callback with
            // null. openPostShareBottomSheet replaces this listener once the share sheet has been
            // opened.
            dim_view = findViewById(R.id.dim_view);
            dim_view.setOnClickListener((View) -> {
                try {
                    attach_to_chat_layout_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    if (singleFileCallback != null) {
                        singleFileCallback.onReceiveValue(null);
                    } else if (multiFileCallback != null) {
                        multiFileCallback.onReceiveValue(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // The attachment sheet drives dim_view: it is shown when the sheet is expanded and
            // hidden when it is collapsed. Intermediate states leave it as it is.
            attach_to_chat_layout_bottom_sheet = BottomSheetBehavior.from(attach_to_chat_layout);
            attach_to_chat_layout_bottom_sheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        dim_view.setVisibility(View.VISIBLE);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dim_view.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
            // Both pickers run only after requestPermission. If permissions are missing, only the
            // system prompt appears and the user must tap again after granting, because onGranted
            // is not kept.
            attach_to_chat_layout.findViewById(R.id.open_camera).setOnClickListener((View) -> {
                requestPermission(() -> {
                    CameraActivity.open(WebViewActivity.this, OPEN_CAMERA_REQUEST_CODE);
                });
            });
            attach_to_chat_layout.findViewById(R.id.open_gallery).setOnClickListener((View) -> {
                // The gallery accepts JPEG, PNG and MPEG and allows one item, so a gallery result
                // always holds at most one Uri.
                Set<MimeType> mimeTypeSet = new HashSet<>();
                mimeTypeSet.add(MimeType.JPEG);
                mimeTypeSet.add(MimeType.PNG);
                mimeTypeSet.add(MimeType.MPEG);

                requestPermission(() -> {
                    Matisse.from(WebViewActivity.this)
                            .choose(mimeTypeSet)
                            .countable(true)
                            .maxSelectable(1)
                            .theme(R.style.Matisse_Zhihu)
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(new GlideEngine())
                            .forResult(OPEN_GALLERY_REQUEST_CODE);
                });
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if(title != null){
                        String workingTitle = view.getTitle();
                        if(workingTitle.startsWith("http://") || workingTitle.startsWith("https://")){
                            title.setText("");
                        } else {
                            title.setText(workingTitle);
                        }
                    }
                }

                // Links with the app's own scheme are handled natively instead of being loaded
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading a jzapp link. Payment links go
                    // to openWechatPay, close_web_page follows the normal back rules, and
                    // message_company also logs a click event. Any other jzapp command is only
                    // shown as a toast. All other URLs return false and load normally.
                    if (url.startsWith("jzapp://")) {
                        if (url.startsWith("jzapp://wechat_payment")) {
                            openWechatPay(url);
                        } else if (url.equals("jzapp://close_web_page")) {
                            onBackPressed();
                        } else if (url.equals("jzapp://message_company")) {
                            appController.tryMessagingCompany(WebViewActivity.this, null);
                            appController.logUserEvent("", "queue_info_customer_service_click", "", "");
                        } else {
                            Toast.makeText(WebViewActivity.this, url, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    return false;
                }
            });

            webView.setWebChromeClient(
                    new WebChromeClient() {

                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            // The bar width is the load fraction times the web view width, e.g. 40
                            // on a 1080 px view gives 0.4 × 1080 = 432 px. The bar is hidden again
                            // at 100.
                            ViewGroup.LayoutParams params = progress_view.getLayoutParams();
                            params.width = (int) ((newProgress / 100.00) * webView.getWidth());
                            progress_view.setLayoutParams(params);
                            progress_view.setVisibility(View.VISIBLE);
                            if (newProgress == 100) {
                                progress_view.setVisibility(View.GONE);
                            }
                        }

                        // Not an override: older WebView versions look this method up by name for
                        // single-file inputs. It opens the sheet without first checking
                        // permissions.
                        public void openFileChooser(ValueCallback<Uri> filePathCallback, String fileType, String capture) {
                            singleFileCallback = filePathCallback;
                            openFileChooserBottomSheet();
                        }

                        @Override
                        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                            // Returns requestPermission's result. When permissions are missing it
                            // returns false, the callback is not stored, and the request falls
                            // back to the WebView's default handling.
                            return requestPermission(() -> {
                                multiFileCallback = filePathCallback;
                                openFileChooserBottomSheet();
                            });
                        }
                    }
            );

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            // Every request from this screen carries ";isApp=true" appended to the default user
            // agent.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + (";isApp=true"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The second argument false keeps the renderer at important priority even while
                // the activity is not visible.
                webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
            }

            webSettings.setAllowFileAccess(true);
            // API 19 and later draw the web view in a hardware layer; older versions use a
            // software layer.
            if (Build.VERSION.SDK_INT >= 21) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (Build.VERSION.SDK_INT >= 19) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (Build.VERSION.SDK_INT < 19) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            webView.loadUrl(finalUrl);
        } catch (Exception e) {
            // Any setup failure, such as a missing URL or bad share JSON, is logged and the screen
            // is left through the normal back rules.
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void openWechatPay(String s) {
        System.out.println(s);
        String[] parts = s.replace("jzapp://wechat_payment?", "").split("[&]");
        String order_name = parts[0].split("[=]")[1];

        String order_id = parts[1].split("[=]")[1];

        String order_type = null;
        if (parts.length >= 3) {
            order_type = parts[2].split("[=]")[1];
        }

        Runnable onCancelled;
        // On cancel, every case loads the payment-fail page except order type postorder, which
        // loads the order details page instead.
        if (order_type != null) {
            String finalOrder_type = order_type;
            onCancelled = () -> {
                try {
                    if (finalOrder_type.equals("preorder")) {
                        loadUrl("https://testapp.shop-portal.example/app-web/preorder/payment-fail/" + order_id + "?token=" + AppController.token + "&mobile=" + AppController.mobile);
                    } else if (finalOrder_type.equals("postorder")) {
                        loadUrl("https://testapp.shop-portal.example/app-web/preorder/details/" + order_id + "?token=" + AppController.token + "&mobile=" + AppController.mobile);
                    } else {
                        loadUrl("https://testapp.shop-portal.example/app-web/preorder/payment-fail/" + order_id + "?token=" + AppController.token + "&mobile=" + AppController.mobile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        } else {
            onCancelled = () -> {
                try {
                    loadUrl("https://testapp.shop-portal.example/app-web/preorder/payment-fail/" + order_id + "?token=" + AppController.token + "&mobile=" + AppController.mobile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }

        String finalOrder_type = order_type;
        // On success the order details page is loaded; only a preorder adds &pay-success=true, so
        // postorder, other types and no type all load the details without it.
        pay_bottom_sheet = PayBottomSheet.show(this, order_name, (pay_url) -> {
            try {
                loadUrl("https://testapp.shop-portal.example/app-web/preorder/details/" + order_id + "?token=" + AppController.token + (finalOrder_type == null || !finalOrder_type.equals("preorder") ? "" : "&pay-success=true") + "&mobile=" + AppController.mobile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }, onCancelled);
    }

    @Override
    public void onBackPressed() {
        if (pay_bottom_sheet != null && pay_bottom_sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            pay_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            if (isTaskRoot()) {
                appController.openActivity(WebViewActivity.this, HomeActivity.class);
                finishAfterTransition();
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    private void openFileChooserBottomSheet() {
        // Shows the overlay right away rather than waiting for the sheet's expanded callback.
        dim_view.setVisibility(View.VISIBLE);
        attach_to_chat_layout_bottom_sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * These values are what onActivityResult checks. The gallery code 0 equals the permission
     * request code, but permission results come through a different callback.
     */
    private final int OPEN_GALLERY_REQUEST_CODE = 0;
    private final int OPEN_CAMERA_REQUEST_CODE = 10;

    /**
     * Runs onGranted on the UI thread only when storage write, camera and audio recording are all
     * granted; below API 23 it always runs. Otherwise it only shows the system prompt for all
     * three, drops onGranted and returns false. onShowFileChooser passes this return value back to
     * the WebView.
     */
    protected boolean requestPermission(Runnable onGranted) {
        boolean hasPermission = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                hasPermission = false;
            }

            if (hasPermission) {
                    runOnUiThread(onGranted);
            } else {
                    requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.RECORD_AUDIO,
                            }, 0
                    );
            }
        } else {
            runOnUiThread(onGranted);
        }

        return hasPermission;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Passes the JSON's url, title and intro, plus the thumbnail (possibly null), to
     * AppController's chat or moments share method. A missing key throws JSONException, which is
     * only logged.
     */
    private void share(boolean shareToChat, Bitmap thumbnail, JSONObject jsonObject) {
        try {
            if(shareToChat) {
                appController.shareTextOnWechat(jsonObject.getString("url"), jsonObject.getString("title"), jsonObject.getString("intro"), thumbnail);
            } else {
                appController.shareMomentsOnWechat(jsonObject.getString("url"), jsonObject.getString("title"), jsonObject.getString("intro"), thumbnail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn at its intrinsic size
     * onto a new ARGB_8888 bitmap. A drawable with no intrinsic size reports -1, and createBitmap
     * rejects that.
     */
    public Bitmap convertDrawableResToBitmap(int drawableRes) {
        Drawable drawable = getResources().getDrawable(drawableRes);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Collapses the share sheet first. When img is present it fetches that image as a 100×100
     * bitmap, and both the success and failure callbacks end in share(), the failure one without a
     * thumbnail. optString returns an empty string for a missing img, so those posts are shared
     * right away with no thumbnail.
     */
    private void sharePostOnWechat(boolean shareToChat, JSONObject jsonObject) {
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        try {
            if (!jsonObject.optString("img").isEmpty()) {
                appController.imageLoader.downloadBitmapImageCustomUrl(jsonObject.getString("img"), 100, 100, (bitmap) -> {
                    share(shareToChat, bitmap, jsonObject);
                }, () -> {
                    share(shareToChat, null, jsonObject);
                });
            } else {
                share(shareToChat, null, jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openPostShareBottomSheet(JSONObject jsonObject) {
        try {
            // The sheet's behavior and button listeners are built on the first call only; later
            // calls just re-expand the sheet.
            if (postShareBottomSheet == null) {
                View post_share_bottom_sheet = findViewById(R.id.share_post_bottom_sheet);
                postShareBottomSheet = BottomSheetBehavior.from(post_share_bottom_sheet);
                postShareBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            dim_view.setVisibility(View.VISIBLE);
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            dim_view.setVisibility(View.GONE);
                        } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // Any drag snaps the sheet back to expanded, so it closes only through
                            // cancel, the overlay or a share button.
                            postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    }
                });
                post_share_bottom_sheet.findViewById(R.id.share_wechat_moments).setOnClickListener((View share) -> sharePostOnWechat(false, jsonObject));
                post_share_bottom_sheet.findViewById(R.id.share_wechat_chat).setOnClickListener((View share) -> sharePostOnWechat(true, jsonObject));
                post_share_bottom_sheet.findViewById(R.id.cancel).setOnClickListener((View cancel) -> {
                    postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                });
            }

            // Reassigned on every call: from now on, tapping the overlay collapses the share sheet
            // instead of running onCreate's file-cancel listener.
            dim_view.setOnClickListener((View) -> {
                postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Methods callable from page script. JavascriptInterface calls arrive on a WebView background
     * thread, so any UI work is posted with runOnUiThread.
     */
    public class JsApi {
        @JavascriptInterface
        public void VaccineSearchBack(Object msg) {
            runOnUiThread(() -> {
                onBackPressed();
            });
        }

        @JavascriptInterface
        public void productDetail(Object msg) {
            runOnUiThread(() -> {

                try {
                    Bundle bundle = new Bundle();
                    // The message must be an integer product id such as "42"; anything else fails
                    // parseInt and is only logged.
                    bundle.putInt("productId", Integer.parseInt(msg.toString()));
                    appController.openActivity(WebViewActivity.this, ProductDetailsActivity.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void VaccineSearchWechat(Object msg) {
            try {
                // Maps the page's description to the intro key that share() reads. Missing fields
                // become empty strings through optString. The JSON is built on the calling thread
                // and only the sheet is opened on the UI thread.
                JSONObject jsonObject = new JSONObject(msg.toString());
                JSONObject jsObject = new JSONObject()
                        .put("title", jsonObject.optString("title"))
                        .put("intro", jsonObject.optString("description"))
                        .put("url", jsonObject.optString("url"))
                        .put("img", jsonObject.optString("img"));
                runOnUiThread(() -> {
                    openPostShareBottomSheet(jsObject);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
