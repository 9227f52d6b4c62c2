/*
 * Receives the WeChat SDK's callback after a payment. On creation or a new launch, the intent goes
 * to an IWXAPI built with the app id MainActivity kept when the payment began. The SDK then calls
 * onResp, which forwards pay responses to MainActivity and closes this activity.
 */
package com.elteren.huamingce.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elteren.huamingce.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// 微信支付结果入口：微信 App 支付完成后拉起本页，结果转交 MainActivity 回传给页面
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, MainActivity.pendingWxAppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        // errCode 0 counts as success; any other code, such as -2 with its errStr, goes on as a
        // failure. Responses of other types are dropped but still finish the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) MainActivity.deliverWechatResult(resp.errCode == 0, resp.errCode, resp.errStr);
        finish();
    }
}
