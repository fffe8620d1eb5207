// Stand-in for the WeChat open SDK's BaseResp, written for this project from its call sites.
// The WeChat service is not rebuilt; see openapi/StandInWXAPI.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {

    /**
     * Only three codes here; the SDK's ErrCode also has ERR_COMM (-1), ERR_SENT_FAILED (-3) and
     * ERR_UNSUPPORT (-5).
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
}
