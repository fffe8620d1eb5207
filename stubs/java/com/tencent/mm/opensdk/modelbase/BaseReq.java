// Stand-in for the WeChat open SDK's BaseReq, written for this project from its call sites.
// The WeChat service is not rebuilt; see openapi/StandInWXAPI.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
