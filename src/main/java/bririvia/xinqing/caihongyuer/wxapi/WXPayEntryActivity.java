/*
 * Runs a WeChat Pay payment for the order number in the launching extras and also receives the
 * SDK's pay result. onCreate registers the API and calls payRequest when an "orderNo" extra
 * exists; payRequest asks the server to create a prepay order, and peformWechatPayReq forwards its
 * signed fields to WeChat as a PayReq, then closes the screen after two seconds. WeChat's answer
 * comes back through handleIntent to onResp, which either reports success through
 * AppController.onPaySuccess or runs AppController.onPayFailed. Both callbacks are shared state
 * set elsewhere and are cleared here after use.
 */
package bririvia.xinqing.caihongyuer.wxapi;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.PaySuccessActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import bririvia.xinqing.caihongyuer.R;

import org.json.JSONObject;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI api;
    private AppController appController;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_order);
        try {
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            appController = (AppController) getApplication();
            api = WXAPIFactory.createWXAPI(this, WXEntryActivity.API_ID);
            api.handleIntent(getIntent(), this);
            api.registerApp(WXEntryActivity.API_ID);
            // Without extras or an "orderNo" key no payment starts, and this instance only handles
            // a possible WeChat result intent.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("orderNo")) {
                    payRequest(getIntent().getExtras().getString("orderNo"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void payRequest(final String orderNu) {
        try {
            final JSONObject object = new JSONObject();
            // The request body carries the order number, the app id, a fixed body text and CNY
            // currency; "detail" and "limit_pay" are sent empty.
            object.put("payChannelId", 2)
                    .put("orderNo", orderNu)
                    .put("appid", WXEntryActivity.API_ID)
                    .put("body", "健康助手APP支付")
                    .put("detail", "")
                    .put("fee_type", "CNY")
                    .put("limit_pay", "");
            appController.postJsonTokenUserAction("https://test-api.clinic.example/common/pay/appWeChatPay", object, status -> {
                if (status.succes) {
                    peformWechatPayReq(status.data.getJSONObject("data"));
                } else {
                    onPayFailed();
                    System.out.println(status.data);
                    finish();
                }
            }, error -> {
                onPayFailed();
                error.printStackTrace();
                Toast.makeText(WXPayEntryActivity.this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Copies the server's fields into a PayReq, mapping "packageStr" to packageValue. getString
     * throws if any field is missing, and the PayReq is then never sent.
     */
    private void peformWechatPayReq(final JSONObject req) throws Exception {
        final PayReq request = new PayReq();
        request.appId = req.getString("appid");
        request.partnerId = req.getString("partnerid");
        request.prepayId = req.getString("prepayid");
        request.packageValue = req.getString("packageStr");
        request.nonceStr = req.getString("noncestr");
        request.timeStamp = req.getString("timestamp");
        request.sign = req.getString("sign");
        api.sendReq(request);
        // Closes this instance 2000 ms after sending, whether or not WeChat has opened by then.
        new Handler().postDelayed(this::finish, 2000);
    }

    @Override
    public void onReq(final BaseReq baseReq) {
    }


    /**
     * With an onPaySuccess predicate, test("") returning true opens PaySuccessActivity and false
     * returns RESULT_OK to the caller, and both callbacks are then cleared. Without a predicate
     * the success page always opens and neither callback is cleared here.
     */
    private void showPaySuccessPage() {
        try {
            setResult(RESULT_OK);
            if (appController.onPaySuccess != null) {
                if (appController.onPaySuccess.test("")) {
                    appController.openActivity(this, PaySuccessActivity.class);
                    finishAfterTransition();
                } else {
                    setResult(RESULT_OK);
                    onBackPressed();
                }
                appController.onPaySuccess = null;
                appController.onPayFailed = null;
            } else {
                finishAfterTransition();
                appController.openActivity(this, PaySuccessActivity.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * The default label sits directly above ERR_AUTH_DENIED, so any unknown code falls through
     * into the same failure handling as a denial.
     */
    @Override
    public void onResp(final BaseResp baseResp) {
        try {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    appController.onPaySuccess = null;
                    onPayFailed();
                    onBackPressed();
                    break;
                default:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    appController.onPaySuccess = null;
                    onPayFailed();
                    onBackPressed();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    try {
                        setResult(RESULT_OK);
                        showPaySuccessPage();

                    } catch (Exception e) {
                        e.printStackTrace();
                        onBackPressed();
                        appController.onPaySuccess = null;
                    }
                    // Clears the failure callback after success, so it cannot run for a later
                    // payment.
                    appController.onPayFailed = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Runs the failure callback if one is set, swallowing its exceptions, then always shows the
     * failure toast and clears the callback, so it runs at most once.
     */
    private void onPayFailed() {
        try {
            if (appController.onPayFailed != null) {
                appController.onPayFailed.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
        appController.onPayFailed = null;
    }
}
