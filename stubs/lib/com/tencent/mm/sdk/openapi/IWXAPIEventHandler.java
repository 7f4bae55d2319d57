// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.IWXAPIEventHandler), which is not served; written from StartUserLog's use.
package com.tencent.mm.sdk.openapi;

/** Receives requests and replies from the WeChat app. */
public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
