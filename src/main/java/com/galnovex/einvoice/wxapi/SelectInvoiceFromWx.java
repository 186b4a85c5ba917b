/*
 * Lets the user pick invoices from their WeChat card package and hands the signed request to
 * WeChat. It shows a spinner and fills the request's app id, card type, timestamp and nonce. It
 * then gets an access token through WxUtils and, on a worker thread, trades it for a wx_card api
 * ticket. The ticket goes to a main-thread Handler. The Handler sorts and concatenates the ticket,
 * app id, timestamp, nonce and card type, SHA-1 hashes them into the card signature, sends the
 * request through the shared IWXAPI and finishes. A bad response shows a toast and finishes.
 */
package com.galnovex.einvoice.wxapi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.wang.avi.AVLoadingIndicatorView;
import com.galnovex.einvoice.MainApplication;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.WxUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectInvoiceFromWx extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final String APP_ID = "YOUR_WX_APP_ID";
    /**
     * Shared WeChat API instance taken from the application class, used only to send the finished
     * request.
     */
    private IWXAPI api = MainApplication.api;
    private Handler handler;
    /**
     * Created and partly filled in onCreate, then signed and sent by the Handler, so its timestamp
     * and nonce must be set before any ticket arrives.
     */
    private ChooseCardFromWXCardPackage.Req req1;
    private String ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wxentry_activity);

        AVLoadingIndicatorView loadingIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.avi_animation);
        loadingIndicatorView.show();
        // The no-argument Handler binds to the looper of the thread creating it, here the main
        // thread, so handleMessage runs on the UI thread even though the message comes from the
        // worker thread.
        handler = getOpenWxHandler();
        req1 = new ChooseCardFromWXCardPackage.Req();
        initWxCardReq(req1);

        WxUtils.getTokenFromService(new WxUtils.gettokenCallback() {
            @Override
            public void doGetFinish(String token) {
                // A one-element array lets the anonymous Runnable store the response, since
                // captured locals must be effectively final.
                final String[] api_ticket = new String[1];
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the main thread because Android rejects network calls on the UI
                        // thread.
                        api_ticket[0] = HttpUtils.doGetString("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=" + token + "&type=wx_card");
                        Log.d(TAG, "onCreate: req back");


                        try {
                            JSONObject root = new JSONObject(api_ticket[0]);
                            String msg = root.getString("errmsg");
                            // Any errmsg other than "ok" is treated as failure; the toast is
                            // posted to the UI thread because Toast needs a looper.
                            if (!"ok".equals(msg)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SelectInvoiceFromWx.this, "网络错误，打开微信失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                finish();
                                return;
                            }
                            ticket = root.getString("ticket");
                            // The ticket travels in message.obj, which is what the Handler reads
                            // back.
                            Message message = new Message();
                            message.obj = ticket;
                            handler.sendMessage(message);

                        } catch (JSONException e) {

                            // Reached when the body is not JSON or lacks errmsg or ticket; it
                            // takes the same toast-and-finish path as an error reply.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SelectInvoiceFromWx.this, "网络错误，打开微信失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                            finish();
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    private void initWxCardReq(ChooseCardFromWXCardPackage.Req req1) {
        req1.appId = APP_ID;
        req1.cardType = "INVOICE";
        req1.signType = "SHA1";

        req1.canMultiSelect = "1";
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        // getTimeInMillis is epoch time, so the time zone does not change the value.
        String timeStamp = String.valueOf(cal.getTimeInMillis());
        // timestamp in seconds
        String timeStampSeconds = timeStamp.substring(0, timeStamp.length() - 3);
        Log.d(TAG, "onCreate: timeStamp:" + timeStamp + "/r/ntimeStamp:");

        UUID uuid = UUID.randomUUID();
        Log.d(TAG, "onCreate: uuid:" + uuid);
        // The nonce is the 36-character UUID text in upper case; it feeds both the request and the
        // signature.
        req1.nonceStr = uuid.toString().toUpperCase();
        req1.timeStamp = timeStampSeconds;
    }

    // Signs the card request with the api ticket and opens WeChat
    @NonNull
    private Handler getOpenWxHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String ap_ticket = (String) msg.obj;
                if (ap_ticket == null) {
                    Log.d(TAG, "handleMessage: Token 获取错误");
                    Toast.makeText(SelectInvoiceFromWx.this, "网络错误，打开微信失败", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // The signature input is these five values in sorted order, so all must be
                // non-null for sort to compare them.
                String[] s = {ap_ticket, APP_ID, req1.timeStamp, req1.nonceStr, req1.cardType};
                Log.d(TAG, "handleMessage: s");
                String cardSignBefore = sort(s);
                Log.d(TAG, "handleMessage: cardSignBefore");
                String cardsign = SHA1(cardSignBefore);
                Log.d(TAG, "handleMessage: " + cardsign);
                req1.cardSign = cardsign;
                req1.canMultiSelect = "1";
                Log.d(TAG, "handleMessage: ap_ticket received");
                Log.d(TAG, "handleMessage: APP_ID:" + APP_ID);
                Log.d(TAG, "handleMessage: timeStamp:" + req1.timeStamp);
                Log.d(TAG, "handleMessage: nonceStr:" + req1.nonceStr);
                Log.d(TAG, "handleMessage: req1.cardType:" + req1.cardType);
                Log.d(TAG, "handleMessage: singType:" + req1.signType);
                api.sendReq(req1);
                // The activity only bridges to WeChat, so it closes once the request is sent.
                finish();
            }
        };
    }

    /**
     * Returns the 40-character lowercase hex SHA-1 of the string's bytes in the platform default
     * charset, or null if SHA-1 is unavailable.
     */
    public String SHA1(String info) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(info.getBytes());
            byte[] b = messageDigest.digest();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                // Masking with 0xFF turns the signed byte into 0–255, e.g. byte -1 becomes 255 and
                // then "ff".
                String temp = Integer.toHexString(b[i] & 0xFF);
                // Pads single-digit values so each byte gives two characters, e.g. 10 becomes
                // "0a".
                if (temp.length() < 2)
                    hex.append("0");
                hex.append(temp);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sorts the given array in place by String.compareTo, which orders by UTF-16 code unit so
     * uppercase comes before lowercase, then joins the elements. Example: {"b","A","a"} → i=0
     * swaps "b" and "A" giving A,b,a; i=1 swaps "b" and "a" giving A,a,b; the result is "Aab".
     */
    public String sort(String... s) {
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < s.length; i++) {
            for (int j = i; j < s.length; j++) {
                if (s[i].compareTo(s[j]) > 0) {
                    //即交换两值
                    String temp = s[i];
                    s[i] = s[j];
                    s[j] = temp;
                }
            }
        }
        for (String a : s) {
            strBuffer.append(a);
        }
        return strBuffer.toString();
    }


}
