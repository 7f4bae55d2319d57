// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory), which is not served; written from StartUserLog's use.
// There is no WeChat app to hand requests to here: registration is accepted, but every request is refused
// (sendReq returns false) and no reply ever comes, so nobody is signed in through WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    /**
     * Ignores checkSignature, which the SDK uses to verify WeChat.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && !id.isEmpty();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // No WeChat app is installed to take the request.
                return false;
            }
        };
    }
}
