/*
 * Hosts the WeChat login screen and also receives WeChat SDK callbacks. onCreate wires the UI,
 * creates the IWXAPI with API_ID and hands the launching intent to handleIntent, so a returning
 * auth or share result reaches onResp. Tapping login sends a SendAuth request and closes the
 * screen; when WeChat answers, onResp posts the auth code to the oauth endpoint, stores uid and
 * token through AppController, then opens HomeActivity or BindPhoneNumberActivity depending on
 * bindMobile. When WeChat is not installed, a server flag can swap in a phone and password form
 * that follows the same post-login routing. Share results run and then clear
 * AppController.onShareSuccess.
 */
package bririvia.xinqing.caihongyuer.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bririvia.caihongyuer.UI.Main.BindPhoneNumberActivity;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import bririvia.xinqing.caihongyuer.R;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Shared with WXPayEntryActivity, which uses it for createWXAPI and registerApp and sends it
     * as "appid" to the pay endpoint.
     */
    public static final String API_ID = "WECHAT_APP_ID";
    private IWXAPI api;
    private AppController appController;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_we_chat_login);
        this.appController = ((AppController) getApplication());
        final View login = findViewById(R.id.login_wechat_button);
        login.setOnClickListener(v -> login());
        // Each tap fetches the protocol URLs again and opens "serviceUrl" from the response's
        // "data" object in WebViewActivity with the top part shown; a failed status shows the
        // server's "msg" instead.
        findViewById(R.id.open_terms_and_services_1).setOnClickListener(clickedView -> {
            try {
                appController.getTokenUserAction("https://test-api.clinic.example/common/user/getProtocolUrl", new JSONObject(), status -> {
                    clickedView.setAlpha(1f);
                    clickedView.setClickable(true);
                    if (status.succes) {
                        final Bundle bundle = new Bundle();
                        final String myData = status.data.getJSONObject("data").getString("serviceUrl");
                        bundle.putString("url", myData);
                        bundle.putBoolean("show_top_part", true);
                        appController.openActivity(this, WebViewActivity.class, bundle);
                    } else {
                        Toast.makeText(WXEntryActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                }, error -> {
                    clickedView.setAlpha(1f);
                    clickedView.setClickable(true);
                    error.printStackTrace();
                    appController.onUniversalError(error, null);
                });
                // Dims the link to 0.3 alpha and disables it after the request is queued, so
                // repeated taps cannot send duplicates; both callbacks restore alpha 1 and
                // clickability.
                clickedView.setAlpha(0.3f);
                clickedView.setClickable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Same flow as the first terms link, but opens "privacyUrl" from the same response.
        findViewById(R.id.open_terms_and_services_2).setOnClickListener(clickedView -> {
            try {
                appController.getTokenUserAction("https://test-api.clinic.example/common/user/getProtocolUrl", new JSONObject(), status -> {
                    clickedView.setAlpha(1f);
                    clickedView.setClickable(true);
                    if (status.succes) {
                        final Bundle bundle = new Bundle();
                        final String url = status.data.getJSONObject("data").getString("privacyUrl");
                        bundle.putString("url", url);
                        bundle.putBoolean("show_top_part", true);
                        appController.openActivity(this, WebViewActivity.class, bundle);
                    } else {
                        Toast.makeText(WXEntryActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                }, error -> {
                    clickedView.setAlpha(1f);
                    clickedView.setClickable(true);
                    error.printStackTrace();
                    appController.onUniversalError(error, null);
                });
                clickedView.setAlpha(0.3f);
                clickedView.setClickable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        api = WXAPIFactory.createWXAPI(this, API_ID);
        // When WeChat relaunches this activity with a result, this call dispatches it
        // synchronously to onResp or onReq; a normal launch carries nothing for the handler.
        api.handleIntent(getIntent(), this);
        api.registerApp(API_ID);
        findViewById(R.id.back).setOnClickListener(v -> {
            onBackPressed();
        });
        // The WeChat button is visible by default and is hidden only by the server check below.
        login.setVisibility(View.VISIBLE);
        // Without WeChat installed, the server may enable a phone/password login instead
        if (!api.isWXAppInstalled()) {
            appController.serverDataHandler
                    .performHTTPGETRequestCustom("https://appapi.clinic.example/apijson/debug_mode_v2?version=2.0",
                            new JSONObject(),
                            new JSONObject())
                    .subscribe(object -> {
                        // optBoolean defaults to false, so a missing or non-boolean "data" keeps
                        // the WeChat button and never shows the phone form.
                        if (object.optBoolean("data", false)) {
                            login.setVisibility(View.GONE);
                            initializeOtherLoginView(findViewById(R.id.other_login_layout));
                        }
                    }, Throwable::printStackTrace);
        }
    }

    /**
     * Reveals the phone and password form and binds its button. A tap with either field empty is
     * ignored without feedback.
     */
    private void initializeOtherLoginView(final View anchorView) {
        try {
            anchorView.setVisibility(View.VISIBLE);
            final EditText password = anchorView.findViewById(R.id.other_login_password);
            final EditText phone = anchorView.findViewById(R.id.other_login_phone);
            anchorView.findViewById(R.id.other_login_button).setOnClickListener(v -> {
                if (password.getText().length() > 0 && phone.getText().length() > 0) {
                    try {
                        performOtherLogAction(phone.getText().toString(), password.getText().toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts mobile, password, serviceid and loginType to the same oauth endpoint as
     * performLoginAction and routes the same way on success, but does not call saveMobile(null),
     * and a failed status is only printed.
     */
    private void performOtherLogAction(final String mobile, final String password) throws Exception {
        final JSONObject object = new JSONObject()
                .put("mobile", mobile)
                .put("password", password)
                .put("serviceid", AppController.serviceid)
                .put("loginType", "AppCustom");
        appController.postFormTokenUserAction("https://test-api.clinic.example/common/oauth/", object, status -> {
            if (status.succes) {
                final JSONObject data = status.data.getJSONObject("data");
                // Credentials are stored here in both branches; saveTokenAndUid runs only when the
                // account already has a bound mobile.
                appController.setUidAndToken(data.getString("imuid"),
                        data.getString("token"),
                        data.getLong("expireTime"), true);
                final boolean bindMobile = data.getBoolean("bindMobile");
                if (bindMobile) {
                    appController.saveTokenAndUid();
                    final Bundle bundle = new Bundle();
                    appController.openActivity(WXEntryActivity.this, HomeActivity.class, bundle);
                    // finishAffinity closes every activity in the task, so back cannot return to
                    // the login screen.
                    finishAffinity();
                } else {
                    appController.openActivity(WXEntryActivity.this, BindPhoneNumberActivity.class);
                    finishAffinity();
                }
            } else {
                System.out.println(status.data);
            }
        }, e -> {
            e.printStackTrace();
            Toast.makeText(WXEntryActivity.this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Denied or cancelled results clear onShareSuccess. ERR_OK is either an auth reply, which
     * starts the server login, or a share reply, which runs the share callback once and closes the
     * screen. Any other code does nothing and leaves the activity open.
     */
    @Override
    public void onResp(final BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                appController.onShareSuccess = null;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                appController.onShareSuccess = null;
                break;
            case BaseResp.ErrCode.ERR_OK:
                try {
                    // SendAuth.Resp tells an auth reply apart from share replies, which also
                    // arrive here.
                    if (baseResp instanceof SendAuth.Resp) {
                        final String code = ((SendAuth.Resp) baseResp).code;
                        performLoginAction(code);
                    } else {
                        try {
                            if (appController.onShareSuccess != null) {
                                appController.onShareSuccess.run();
                                appController.onShareSuccess = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                } catch (Exception e) {
                    // If performLoginAction throws while building its request, the error is
                    // swallowed and the share callback is cleared.
                    appController.onShareSuccess = null;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Exchanges the WeChat auth code for this app's token: posts code, serviceid and loginType,
     * then stores imuid, token and expireTime. bindMobile true goes to HomeActivity, false goes to
     * BindPhoneNumberActivity; getString, getLong and getBoolean throw if the server omits a
     * field.
     */
    private void performLoginAction(final String code) throws Exception {
        final JSONObject object = new JSONObject()
                .put("code", code)
                .put("serviceid", AppController.serviceid)
                .put("loginType", "AppCustom");
        appController.postFormTokenUserAction("https://test-api.clinic.example/common/oauth/", object, status -> {
            if (status.succes) {
                final JSONObject data = status.data.getJSONObject("data");
                appController.setUidAndToken(data.getString("imuid"),
                        data.getString("token"),
                        data.getLong("expireTime"), true);
                final boolean bindMobile = data.getBoolean("bindMobile");
                if (bindMobile) {
                    appController.saveTokenAndUid();
                    final Bundle bundle = new Bundle();
                    appController.openActivity(WXEntryActivity.this, HomeActivity.class, bundle);
                    finishAffinity();
                    // Clears the saved mobile after a WeChat login that already has a bound
                    // number.
                    appController.saveMobile(null);
                } else {
                    appController.openActivity(WXEntryActivity.this, BindPhoneNumberActivity.class);
                    finishAffinity();
                }
            } else {
                Toast.makeText(WXEntryActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
            }
        }, e -> {
            e.printStackTrace();
            // Network errors go to onUniversalError with a fixed poor-network message rather than
            // the server's text.
            appController.onUniversalError(e, "当前网络环境较差，请检查网络设置后再尝试");
        });
    }

    /**
     * Requests user-info scope with state "none", then closes immediately; WeChat's answer comes
     * back by relaunching this activity, whose onCreate passes the intent to handleIntent.
     */
    private void login() {
        try {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "none";
            api.sendReq(req);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests that start from WeChat are ignored.
     */
    @Override
    public void onReq(final BaseReq baseReq) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


}
