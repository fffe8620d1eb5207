// Stand-in for the WeChat open SDK's WXWebpageObject (a shared link), written for this project
// from what AppController's WeChat share needs. The WeChat service is not rebuilt; see
// openapi/StandInWXAPI.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    public WXWebpageObject() {
    }

    public WXWebpageObject(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }
}
