// Stand-in for the WeChat open SDK's WXAPIFactory, written for this project from its call sites.
// It hands out the plain stand-in StandInWXAPI.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInWXAPI(context, appId);
    }
}
