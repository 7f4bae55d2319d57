// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.BaseReq), which is not served; written from StartUserLog's use.
package com.tencent.mm.sdk.openapi;

/** A request sent to the WeChat app. */
public abstract class BaseReq {
    public String transaction;
}
