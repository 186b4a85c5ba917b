/*
 * Receives WeChat callbacks for two flows and closes itself when each is done. For an OAuth result
 * with the login or bind state, the code is exchanged on a worker thread for access_token, openid
 * and unionid, which are handed to CheckUser for binding. For a card-package result listing chosen
 * invoices, each card's invoice info is fetched with a service token, then its PDF is downloaded
 * and uploaded. finishUpload collects one result per card in uploadResults until uploadTotal have
 * arrived, then toasts the tally, tells React Native to refresh and finishes. Any error code, any
 * request and any other response just finish.
 */
package com.galnovex.einvoice.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galnovex.einvoice.MainApplication;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.modules.login.CheckUser;
import com.galnovex.einvoice.modules.react.ReactNativeFragment;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.PicUtils;
import com.galnovex.einvoice.utils.ToastUtils;
import com.galnovex.einvoice.utils.WxUtils;
import com.galnovex.einvoice.wxapi.JavaBean.UploadResult;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 微信回调页面: 微信登录/绑定的授权结果,微信卡包选择发票的结果
 */

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String APP_SECRET = "YOUR_WX_APP_SECRET";

    // 本次从卡包导入的发票张数,及已返回的上传结果
    private int uploadTotal;
    private List<UploadResult> uploadResults = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent reads the WeChat data in the launching intent and calls back onReq or
        // onResp on this activity.
        MainApplication.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest callback when the running activity is
        // reused for a second one.
        setIntent(intent);
        MainApplication.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // 用户取消或拒绝
            finish();
            return;
        }
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // Only these two states go on to the token exchange. Any other auth state falls
            // through to finish() at the end.
            if ("einvoice_login".equals(authResp.state) || "einvoice_bind".equals(authResp.state)) {
                getAccessToken(authResp.code);
                return;
            }
        } else if (resp instanceof ChooseCardFromWXCardPackage.Resp) {
            importCards(((ChooseCardFromWXCardPackage.Resp) resp).cardItemList);
            return;
        }
        finish();
    }

    // 用授权code换取access_token、openid和unionid,再到CheckUser绑定手机号
    private void getAccessToken(final String code) {
        // The HTTP call runs as a MyThreadManager task. Its outcome is moved back with
        // runOnUiThread, because that step shows a toast or starts an activity.
        MyThreadManager.getInstance().startTask(new Runnable() {
            @Override
            public void run() {
                String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID
                        + "&secret=" + APP_SECRET + "&code=" + code + "&grant_type=authorization_code";
                String response = HttpUtils.doGetString(url);
                String accessToken = null;
                String openid = null;
                String unionid = null;
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        accessToken = json.getString("access_token");
                        openid = json.getString("openid");
                        // The fields are read in this order. A reply lacking unionid still sets
                        // access_token and openid but leaves unionid null. An error reply without
                        // access_token leaves all three null.
                        unionid = json.getString("unionid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final String finalAccessToken = accessToken;
                final String finalOpenid = openid;
                final String finalUnionid = unionid;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The unionid alone decides success. A missing reply, a parse error or a
                        // reply without unionid all end in the failure toast.
                        if (finalUnionid == null) {
                            ToastUtils.showToast("微信授权失败");
                        } else {
                            Intent intent = new Intent(WXEntryActivity.this, CheckUser.class);
                            intent.putExtra("type", CheckUser.BINDWX);
                            intent.putExtra("unionid", finalUnionid);
                            intent.putExtra("openid", finalOpenid);
                            intent.putExtra("accessToken", finalAccessToken);
                            startActivity(intent);
                        }
                        // finish runs in both branches, so this screen closes whether CheckUser
                        // was started or the toast was shown.
                        finish();
                    }
                });
            }
        });
    }

    // 卡包选中的发票: [{card_id, encrypt_code}, ...]
    private void importCards(String cardItemList) {
        final JSONArray cards;
        try {
            cards = new JSONArray(cardItemList);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        if (cards.length() == 0) {
            finish();
            return;
        }
        // The count and the emptied list are set before the token request, so finishUpload
        // compares only this import's results against this import's total.
        uploadTotal = cards.length();
        uploadResults.clear();
        WxUtils.getTokenFromService(new WxUtils.gettokenCallback() {
            @Override
            public void doGetFinish(String accessToken) {
                // Each card in the array is passed to fetchAndUpload with the same service token,
                // in array order.
                for (int i = 0; i < cards.length(); i++) {
                    fetchAndUpload(accessToken, cards.optJSONObject(i));
                }
            }
        });
    }

    // 获取发票信息,下载其pdf并上传,结果经finishUpload汇总
    private void fetchAndUpload(String accessToken, JSONObject card) {
        // This default message stays when the reply is missing or cannot be parsed. It is replaced
        // by WeChat's errmsg when errcode is non-zero.
        String errMsg = "微信卡包pdf无法下载";
        String path = null;
        try {
            JSONObject body = new JSONObject();
            body.put("card_id", card.getString("card_id"));
            body.put("encrypt_code", card.getString("encrypt_code"));
            String response = HttpUtils.doPostJson(
                    "https://api.weixin.qq.com/card/invoice/reimburse/getinvoiceinfo?access_token=" + accessToken,
                    body.toString());
            if (response != null) {
                JSONObject info = new JSONObject(response);
                // optInt gives 0 when errcode is absent, so a reply without that field is taken as
                // success.
                if (info.optInt("errcode") == 0) {
                    JSONObject userInfo = info.getJSONObject("user_info");
                    // 与下载发票相同的文件名: 发票代码_发票号码.pdf
                    path = PicUtils.getWebFile(userInfo.getString("pdf_url"), false,
                            userInfo.optString("billing_code"), userInfo.optString("billing_no"));
                } else {
                    errMsg = info.optString("errmsg");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null path means the info step failed, and "error" is the value the download helper
        // returns on failure. Either way, a result in the shape finishUpload reads is built here
        // instead of uploading.
        if (path == null || "error".equals(path)) {
            HashMap<String, String> result = new HashMap<>();
            // errno "0" makes finishUpload ignore the code field, so this card counts as failed
            // and shows errMsg.
            result.put("errno", "0");
            JSONObject errorObj = new JSONObject();
            try {
                errorObj.put("code", "0x001");
                errorObj.put("msg", errMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result.put("result", errorObj.toString());
            finishUpload(result, card);
            return;
        }
        String url = "https://invoice-service.example/piaoeda-web/mobile/bill/uploadwxpdf?token=" + SaveLoginInfo.getToken();
        HttpUtils.okUpload(url, path, this, card);
    }

    /**
     * 每张发票上传完成(或失败)时调用,可在后台线程; 全部返回后提示导入结果并通知RN刷新
     */
    public synchronized void finishUpload(HashMap result, JSONObject fpInfo) {
        String errno = (String) result.get("errno");
        String resultStr = (String) result.get("result");
        String uploadCode = "";
        // If result is not JSON, the raw string stays as the error message and uploadCode stays
        // empty.
        String errMsg = resultStr;
        try {
            JSONObject resultObj = new JSONObject(resultStr);
            // The server's code is taken only when errno is "1"; otherwise the card is counted as
            // failed.
            uploadCode = "1".equals(errno) ? resultObj.optString("code") : "";
            errMsg = resultObj.optString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uploadResults.add(new UploadResult(uploadCode, errMsg, resultStr, fpInfo));
        // synchronized keeps the add and this size check together, whatever thread calls. With
        // three cards, only the third call passes this point and reports.
        if (uploadResults.size() < uploadTotal) {
            return;
        }

        int successCount = 0;
        String failMsg = "";
        for (UploadResult uploadResult : uploadResults) {
            // Only code "0000" counts as success. failMsg keeps the message of the last failure in
            // list order.
            if ("0000".equals(uploadResult.getUploadCode())) {
                successCount++;
            } else {
                failMsg = uploadResult.getErrMsg();
            }
        }
        int failCount = uploadTotal - successCount;
        if (failCount == 0) {
            ToastUtils.showToast("成功导入" + successCount + "张发票");
        } else {
            // Example: three cards, two with "0000" and one failing with message X, give
            // "成功导入2张发票，1张导入失败：X".
            ToastUtils.showToast("成功导入" + successCount + "张发票，" + failCount + "张导入失败：" + failMsg);
        }
        // Sent once per import, after every card has a result, so the React side can reload its
        // invoice list.
        ReactNativeFragment.sendEvent("EVENT_IMPORT_PDF_REFRESH", null);
        // finishUpload may run on a worker thread, so finish is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
