// Plain stand-in for the WeChat app behind the WeChat open SDK (sign-in, share, pay), written for
// this project from its call sites. Nothing is sent anywhere: each request is answered at once
// by starting the app's own callback activity (<package>.wxapi.WXEntryActivity, or
// WXPayEntryActivity for pay) with the response in the Intent, where handleIntent hands it to
// the activity's IWXAPIEventHandler.
// WeChat counts as not installed and pay answers unpaid; only a test's own call to
// setWXAppInstalled / setPayAnswersPaid changes that.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.UUID;

public class StandInWXAPI implements IWXAPI {

    private static final String EXTRA_KIND = "stand_in_wxapi_kind";
    private static final String EXTRA_ERR_CODE = "stand_in_wxapi_err_code";
    private static final String EXTRA_CODE = "stand_in_wxapi_code";
    private static final String EXTRA_STATE = "stand_in_wxapi_state";
    private static final String KIND_AUTH = "auth";
    private static final String KIND_SHARE = "share";
    private static final String KIND_PAY = "pay";

    private static boolean wxAppInstalled = false;
    private static boolean payAnswersPaid = false;

    /** For tests: whether WeChat counts as installed (false until a test sets it). */
    public static void setWXAppInstalled(boolean installed) {
        wxAppInstalled = installed;
    }

    /** For tests: whether a pay request is answered as paid (false until a test sets it). */
    public static void setPayAnswersPaid(boolean paid) {
        payAnswersPaid = paid;
    }

    private final Context context;

    /**
     * appId is ignored, here and in registerApp.
     */
    StandInWXAPI(Context context, String appId) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return wxAppInstalled;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        final Intent intent = new Intent();
        final String callback;
        if (req instanceof PayReq) {
            callback = ".wxapi.WXPayEntryActivity";
            intent.putExtra(EXTRA_KIND, KIND_PAY);
            intent.putExtra(EXTRA_ERR_CODE, payAnswersPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
        } else if (req instanceof SendAuth.Req) {
            callback = ".wxapi.WXEntryActivity";
            intent.putExtra(EXTRA_KIND, KIND_AUTH);
            intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            // Without WeChat the request is still answered, with ERR_USER_CANCEL delivered to
            // WXEntryActivity, where the SDK's sendReq would return false and no callback would
            // come.
            if (wxAppInstalled) {
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                intent.putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""));
            } else {
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
            }
        } else if (req instanceof SendMessageToWX.Req) {
            callback = ".wxapi.WXEntryActivity";
            intent.putExtra(EXTRA_KIND, KIND_SHARE);
            intent.putExtra(EXTRA_ERR_CODE, wxAppInstalled ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
        } else {
            return false;
        }
        intent.setClassName(context.getPackageName(), context.getPackageName() + callback);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_KIND)) {
            return false;
        }
        final BaseResp resp;
        if (KIND_AUTH.equals(intent.getStringExtra(EXTRA_KIND))) {
            SendAuth.Resp authResp = new SendAuth.Resp();
            authResp.code = intent.getStringExtra(EXTRA_CODE);
            authResp.state = intent.getStringExtra(EXTRA_STATE);
            resp = authResp;
        } else {
            // Share and pay answers reach the handler as a plain BaseResp, not as
            // SendMessageToWX.Resp or PayResp as the SDK delivers them, so no prepay or share
            // details come back.
            resp = new BaseResp();
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
        handler.onResp(resp);
        return true;
    }
}
