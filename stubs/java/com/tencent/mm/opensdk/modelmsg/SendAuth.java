// Stand-in for the WeChat open SDK's SendAuth (sign-in request and response), written for this
// project from its call sites. The WeChat service is not rebuilt; see openapi/StandInWXAPI.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
