// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.SendAuth), which is not served; written from StartUserLog's use.
package com.tencent.mm.sdk.openapi;

/** The sign-in request and its reply. */
public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String token;
        public String state;
    }
}
