// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.BaseResp), which is not served; written from StartUserLog's use.
package com.tencent.mm.sdk.openapi;

/** A reply from the WeChat app. */
public abstract class BaseResp {
    /**
     * Only two of the SDK's error codes exist here.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String transaction;
}
