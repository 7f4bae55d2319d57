// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.IWXAPI), which is not served; written from StartUserLog's use.
package com.tencent.mm.sdk.openapi;

/** The link to the WeChat app. */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
