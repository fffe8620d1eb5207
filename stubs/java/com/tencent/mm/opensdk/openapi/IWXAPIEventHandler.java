// Stand-in for the WeChat open SDK's IWXAPIEventHandler, written for this project from its call
// sites. The WeChat service is not rebuilt; see StandInWXAPI.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
