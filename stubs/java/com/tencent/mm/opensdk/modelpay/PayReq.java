// Stand-in for the WeChat open SDK's PayReq, written for this project from its call sites.
// The WeChat pay service is not rebuilt; see openapi/StandInWXAPI (it answers unpaid).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
