/*
 * Verifies a phone number by SMS code for the flow named in the launching intent's "type" extra,
 * then hands off to that flow's next step. Pressing the send button may first check that the phone
 * exists, then requests an SMS code, at first without a picture code. If the server answers 4005,
 * it fetches a picture code, and while that image is visible every later send must include the
 * typed picture code plus the stored UUID. Pressing the register button validates the SMS code,
 * and on success next() dispatches on type to bind, modify-password, bindWx or the SettingInfo
 * page. Network calls run as tasks on MyThreadManager, and their results come back through
 * messageToHandler callbacks.
 */
package com.galnovex.einvoice.modules.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.einvoice.MainActivity;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.GreyTitle;
import com.galnovex.einvoice.customerviews.RegisterInputItem;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.modules.mine.ModifyPasswordPage;
import com.galnovex.einvoice.response.CommonResponse;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.LoginUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;
import com.galnovex.einvoice.utils.ValidateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for user check
 */
public class CheckUser extends AppCompatActivity implements View.OnClickListener {
    /**
     * Accepted values of the "type" extra; onCreate maps each one to a page title, and next() and
     * UIinit compare against them to choose behaviour.
     */
    public final static String REGISTER = "register";
    public static final String FORGETPASSWORD = "forgetPassword";
    public final static String MODIFYPASSWORD = "modifypassword";
    public static final String BINDPHONE = "bindPhone";
    public static final String BINDWX="bindWx";
    /**
     * Countdown length in seconds before the send-code button can be pressed again; countDown
     * multiplies it by 1000 for the timer.
     */
    private final static int TIMERNUMBER = 60;
    private final MyThreadManager myThreadManager = MyThreadManager.getInstance();
    private RegisterInputItem rii_username, rii_phone_vertify_pic_code, rii_register_vertify_msg_code;
    private LinearLayout pic_code_layout;
    private LinearLayout ll_top_line;
    private TextView has_send_message;
    private Button btn_register, btn_send_vertify_code;
    private ImageButton ib_vertify_code;
    /**
     * Title shown in the GreyTitle; it stays null when the activity starts without extras.
     */
    private String typeString;
    /**
     * Type which present this page next what to do like register or modifypassword
     */
    private String type;
    /**
     * Picture-code id returned alongside the image; setImage stores it and sendCodeWithPicCode
     * appends it so the server can match the typed picture code to that image.
     */
    private String UUID;
    /**
     * Read from extras only for the BINDWX type; bindWx sends openid and unionid, and handleResp
     * passes openid and accessToken on after binding.
     */
    private String accessToken,openid,unionid;

    //http request for a picture of vertify code
    private void fetchVertifyPic() {
        // Runs the GET on a worker task and defers parsing to a handler callback; clicking the
        // image calls this again to load a fresh picture and UUID.
        String url = "/cas/v1/verifycode/imageCode";
        String urlFinal = "https://invoice-service.example".concat(url);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String response = HttpUtils.doGetString(urlFinal);
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    HandleMessageCallBack callBack = new HandleMessageCallBack() {
                        @Override
                        public void handleMessage() {

                            imageHandle(jsonObject);
                        }
                    };
                    // Only a response that parses as JSON reaches imageHandle; a null or malformed
                    // body falls into the catch below.
                    myThreadManager.messageToHandler(callBack);


                } catch (Exception e) {
                    // Generic "service problem, please retry later" toast, used for every parse or
                    // transport failure in this class.
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);
    }

    //imagehandle
    private void imageHandle(JSONObject jsonObject) {
        String code;
        String msgString;
        try {
            code = jsonObject.getString("code");
            msgString = jsonObject.getString("msg");
            // "0000" is the success code across all endpoints used here; any other code shows the
            // server's own msg text.
            if ("0000".equals(code)) {
                JSONObject databJsonObject = jsonObject.getJSONObject("datas");
                String imageString = databJsonObject.getString("img");
                String uuid = databJsonObject.getString("uuid");
                // The image is expected as a Base64 string under datas.img, with its id under
                // datas.uuid.
                setImage(imageString, uuid);
            } else {
                ToastUtils.showToast(msgString);
            }
        } catch (JSONException e) {
            ToastUtils.showToast("检测到服务有问题,请稍后重试");
            e.printStackTrace();
        }
    }

    //show image on UI
    private void setImage(final String imageString, final String uuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ib_vertify_code.setVisibility(View.VISIBLE);
                // Base64.DEFAULT decoding, then BitmapFactory turns the bytes into the image shown
                // on the button.
                byte[] b = Base64.decode(imageString, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                ib_vertify_code.setImageBitmap(bitmap);
                rii_phone_vertify_pic_code.setVisibility(View.VISIBLE);
                // Making ib_vertify_code visible here is what switches sendVerfityCode onto the
                // picture-code path for every later send.
                UUID = uuid;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is forced before super.onCreate and again in onResume, so the layout is always
        // built in portrait.
        int orientation = this.getRequestedOrientation();
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type", "");
            int itemType;
            // Two steps: the type string is mapped to an index, then the index picks the title; an
            // unknown type gets -1 and falls back to the register title.
            switch (type) {
                case MODIFYPASSWORD:
                    itemType=2;
                    break;
                case FORGETPASSWORD:
                    itemType=1;
                    break;
                case REGISTER:
                    itemType=0;
                    break;
                case BINDPHONE:
                    itemType=4;
                    break;
                case BINDWX:
                    itemType=3;
                    break;
                default:
                    itemType=-1;
                    break;
            }
            switch (itemType){
                case 0:
                    typeString="注册";
                    break;
                case 1:
                    typeString="忘记密码";
                    break;
                case 2:
                    typeString="修改密码";
                    break;
                case 3:
                    typeString="绑定微信";
                    // Missing extras default to "", so bindWx and handleResp then send empty
                    // strings rather than null.
                    unionid=bundle.getString("unionid","");
                    openid=bundle.getString("openid","");
                    accessToken=bundle.getString("accessToken","");
                    break;
                case 4:
                    typeString="绑定手机";
                    break;
                default:
                    typeString="注册";
                    break;
            }
        }

        // UIinit reads typeString and type, so both must be set before this call.
        UIinit();

    }

    @Override
    protected void onResume() {
        int orientation = this.getRequestedOrientation();
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }

    //UI init
    private void UIinit() {
        rii_username = (RegisterInputItem) findViewById(R.id.rii_register_username);
        rii_phone_vertify_pic_code = (RegisterInputItem) findViewById(R.id.rii_register_vertify_pic_code);
        rii_register_vertify_msg_code = (RegisterInputItem) findViewById(R.id.rii_register_vertify_msg_code);
        pic_code_layout = (LinearLayout) findViewById(R.id.ll_register_user_vertify_pic_code);
        ll_top_line = (LinearLayout) findViewById(R.id.ll_top_line);
        // The top divider line is hidden only for the BINDWX flow.
        if (BINDWX.equals(type)) {
            ll_top_line.setVisibility(View.GONE);
        }
        has_send_message = (TextView) findViewById(R.id.tv_has_send_message);
        btn_register = (Button) findViewById(R.id.btn_register_reg);
        btn_send_vertify_code = (Button) findViewById(R.id.btn_register_sendvertifyCode);
        ib_vertify_code = (ImageButton) findViewById(R.id.ib_vertify_code);
        GreyTitle gt_registered = (GreyTitle) findViewById(R.id.gt_registered);
        setOnclickListener(gt_registered);
        gt_registered.setTitltText(typeString);
        // The picture-code input, image and "sent" notice start hidden, so the first send always
        // takes the no-picture-code path.
        rii_phone_vertify_pic_code.setVisibility(View.GONE);
        ib_vertify_code.setVisibility(View.GONE);
        has_send_message.setVisibility(View.GONE);

    }

    //http request to judge the exist of customer request to send vertify identify code
    private void getVertifyCode() {
        String path = "/cas/v1/user/existphone/";
        // The typed phone is appended as a path segment to ask the server whether that number
        // exists.
        String url = "https://invoice-service.example".concat(path).concat(getUsername());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject;
                try {
                    String response = HttpUtils.doGetString(url);
                    jsonObject = new JSONObject(response);
                    // optString yields "" when code is absent, while getString("msg") throws and
                    // lands in the JSONException catch.
                    String code = jsonObject.optString("code");
                    String msgString = jsonObject.getString("msg");
                    if ("0000".equals(code)) {
                        // Runs on this worker thread, so sendVerfityCode reads the inputs and
                        // starts its own task from here.
                        sendVerfityCode();
                    } else if ("1002".equals(code)) {
                        // 1002 gets a fixed "phone number does not exist" message; 9999 and any
                        // other code show the server's msg.
                        ToastUtils.showToast("手机号不存在");
                    } else if ("9999".equals(code)) {
                        ToastUtils.showToast(msgString);
                    } else {
                        ToastUtils.showToast(msgString);
                    }

                } catch (JSONException e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                } catch (Exception e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    return;
                }

            }
        };
        myThreadManager.startTask(task);
    }

    //http request to send vertify identify code to certain phone
    public void sendVerfityCode() {
        // Both inputs are read when this runs, not when a request task runs, so later edits do not
        // change the request in flight.
        String picCode = rii_phone_vertify_pic_code.getInputString();
        final String phoneNumber = rii_username.getInputString();
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("unionid", "android_client");
            jsonObject.put("mobile", phoneNumber);
            jsonObject.put("version", "TOPIC_YHT");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The image's visibility is the only switch between the two send paths; setImage turns it
        // on after a 4005 reply.
        if (ib_vertify_code.getVisibility() != View.VISIBLE) {
            sendCodeNotPicCode(jsonObject);
        } else {
            // A picture-code path with an empty input stops here with a prompt and sends nothing.
            if ("".equals(picCode) || picCode == null) {
                ToastUtils.showToast("请输入图形编码");
                return;
            } else {
                sendCodeWithPicCode(jsonObject);
            }
        }

    }

    private void sendCodeNotPicCode(final JSONObject jsonObject) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "/cas/v1/verifycode/msgCodeWithoutPicCode";
                    String urlString = "https://invoice-service.example".concat(url);
                    // POSTs the mobile/unionid/version body built in sendVerfityCode.
                    String response = HttpUtils.doPostJson(urlString, jsonObject.toString());
                    // true lets a 4005 reply trigger the picture-code fallback; the picture-code
                    // path passes false.
                    handlePhoneMsgBack(response, true);
                } catch (JSONException e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);
    }

    private void handlePhoneMsgBack(String response, boolean isNotPicCode) throws JSONException {
        JSONObject jsonObject;
        jsonObject = new JSONObject(response);
        String code = jsonObject.optString("code");
        String msgString = jsonObject.getString("msg");
        // On success the handler callback starts the countdown, moves focus to the SMS input and
        // shows "we have sent an SMS to <phone>".
        if ("0000".equals(code)) {
            HandleMessageCallBack callBack = new HandleMessageCallBack() {
                @Override
                public void handleMessage() {
                    countDown();
                    rii_register_vertify_msg_code.setRequestFocus();
                    String msgSended = "我们已发送短信至" + rii_username.getInputString();
                    has_send_message.setText(msgSended);
                    has_send_message.setVisibility(View.VISIBLE);
                }
            };
            myThreadManager.messageToHandler(callBack);

        } else if ("4005".equals(code) && isNotPicCode) {
            HandleMessageCallBack callBack = new HandleMessageCallBack() {
                @Override
                public void handleMessage() {
                    has_send_message.setVisibility(View.GONE);
                    fetchVertifyPic();
                }
            };
            myThreadManager.messageToHandler(callBack);

        } else {
            // Also covers 4005 on the picture-code path, so a wrong picture code only shows the
            // server message.
            ToastUtils.showToast(msgString);
        }
    }

    /**
     * Unlike the other path, this sends the data as a GET query and ignores the JSON body it
     * receives.
     */
    private void sendCodeWithPicCode(final JSONObject jsonObject) {
        // user input is encoded so it cannot add further query parameters
        final String url = "/cas/v1/verifycode/mobile?"
                .concat("mobile=").concat(Uri.encode(rii_username.getInputString()))
                .concat("&picCode=").concat(Uri.encode(rii_phone_vertify_pic_code.getInputString()))
                .concat("&uuid=").concat(UUID);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String urlString = "https://invoice-service.example".concat(url);
                    String response = HttpUtils.doGetString(urlString);
                    // A non-JSON reply throws JSONException from handlePhoneMsgBack and shows the
                    // retry toast.
                    handlePhoneMsgBack(response, false);
                } catch (JSONException e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);
    }

    private void setOnclickListener(GreyTitle gt_registered) {
        gt_registered.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The back arrow only closes this page; no result is returned.
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the send-code case has no break and falls into default, which
        // does nothing.
        switch (v.getId()) {
            case R.id.btn_register_reg:
                registerUser();
                break;
            case R.id.ib_vertify_code:
                fetchVertifyPic();
                break;
            case R.id.btn_register_sendvertifyCode:
                String phone = rii_username.getInputString();
                if (ValidateUtils.isEmpty(phone)) {
                    ToastUtils.showToast("请输入手机号");
                    return;
                }
                // The phone format and existence checks run only for REGISTER; other flows send
                // the code straight away.
                if (REGISTER.equals(type)) {
                    if (isPhoneNumber(phone)) {
                        getVertifyCode();
                    }
                } else {
                    sendVerfityCode();
                }

            default:
                break;
        }
    }

    private void registerUser() {
        String phoneNumber = rii_username.getInputString();
        String vertifyCode = rii_register_vertify_msg_code.getInputString();
        // isPhoneNumber shows its own toast on failure, so this return needs none.
        if (!isPhoneNumber(phoneNumber)) return;
        if ("".equals(vertifyCode)) {
            ToastUtils.showToast("请输入验证码");
            return;
        }
        // Both checks passed; the SMS code itself is validated by the server.
        checkVertifyCode();
    }

    //judge the correction of vertify code
    private void checkVertifyCode() {
        // A put failure is only printed, and the request is still sent with whatever was added.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", rii_username.getInputString());
            jsonObject.put("validcode", rii_register_vertify_msg_code.getInputString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String urlString = "https://invoice-service.example".concat("/cas/v1/verifycode/validateCode");
                try {
                    // If the request throws, the exception is printed below and no callback is
                    // posted, so the user sees nothing.
                    final String responseStr = HttpUtils.doPostJson(urlString, jsonObject.toString());
                    HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                        @Override
                        public void handleMessage() {
                            next(responseStr);
                        }
                    };
                    // The raw response string goes to next(), which handles null and empty before
                    // parsing.
                    myThreadManager.messageToHandler(handleMessageCallBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        myThreadManager.startTask(task);
    }

    private void next(String response) {
        JSONObject jsonObject;
        String code, msgString;
        try {
            // Guards the case where the POST returned nothing, which JSONObject would reject.
            if (response == null || "".equals(response)) {
                ToastUtils.showToast("检测到服务有问题,请稍后重试");
                return;
            }
            jsonObject = new JSONObject(response);
            code = jsonObject.getString("code");
            msgString = jsonObject.getString("msg");
            if ("0000".equals(code)) {
                ToastUtils.showToast("验证成功");
                Intent i;
                // BINDWX, BINDPHONE and MODIFYPASSWORD each start their own follow-up and return
                // before the startActivity/finish below.
                if (BINDWX.equals(type)) {
                    bindWx();
                    return;
                }
                if (BINDPHONE.equals(type)) {
                    bindPhone();
                    return;
                }
                // Only this page is opened; this activity is not finished, so going back returns
                // here.
                if (MODIFYPASSWORD.equals(type)) {
                    modifypassword();
                    return;
                } else {
                    // REGISTER, FORGETPASSWORD and any unknown type go to SettingInfo with the
                    // phone, the type and the already validated SMS code.
                    i = new Intent(this, SettingInfo.class);
                    i.putExtra("userCode", getUsername());
                    i.putExtra("type", type);
                    i.putExtra("validcode", rii_register_vertify_msg_code.getInputString());
                }

                startActivity(i);
                finish();

            } else {
                ToastUtils.showToast(msgString);
            }
        } catch (JSONException e) {
            ToastUtils.showToast("检测到服务有问题,请稍后重试");
            e.printStackTrace();
        }
    }

    //http request to bind phone
    private void bindPhone() {
        String url = "/cas/v1/user/bindingMobile";
        String urlString = "https://invoice-service.example".concat(url);
        final JSONObject jsonObject = new JSONObject();
        try {
            // Binds the verified phone to the logged-in user's code held in SaveLoginInfo.
            jsonObject.put("userCode", SaveLoginInfo.getUsercode());
            jsonObject.put("mobile", rii_username.getInputString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The POST runs on the worker task; its response is parsed only inside the handler
                // callback.
                String response = HttpUtils.doPostJson(urlString, jsonObject.toString());
                try {
                    HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                        @Override
                        public void handleMessage() {
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                String code;
                                try {
                                    code = responseJson.getString("code");
                                    String msgString = responseJson.getString("msg");
                                    ToastUtils.showToast(msgString);
                                    // The server message is shown on both success and failure;
                                    // only "0000" closes the page.
                                    if ("0000".equals(code)) {
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    myThreadManager.messageToHandler(handleMessageCallBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);
    }

    //bind weichat
    private void bindWx(){
        // Sends the SMS code again along with openid and unionid, so registerpersonal can check it
        // while creating the binding.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile",rii_username.getInputString());
            jsonObject.put("validcode",rii_register_vertify_msg_code.getInputString());
            jsonObject.put("openid", openid);
            jsonObject.put("unionid", unionid);
            jsonObject.put("appid", "YOUR_WECHAT_APP_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String url = "/cas/v1/user/registerpersonal";
                String urlString = "https://invoice-service.example".concat(url);
                // A response that does not parse reaches the JSONException catch in the callback
                // and shows the retry toast.
                String response = HttpUtils.doPostJson(urlString, jsonObject.toString());

                try {
                    HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                        @Override
                        public void handleMessage() {
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                // handleResp stores the token and moves on to the main page on
                                // "0000".
                                handleResp(responseJson);
                            } catch (JSONException e) {
                                ToastUtils.showToast("检测到服务有问题,请稍后重试");
                                e.printStackTrace();
                            }
                        }
                    };
                    myThreadManager.messageToHandler(handleMessageCallBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);

    }

    private void modifypassword(){
        // Opens the password page with no extras; the verified phone is not passed on.
        Intent i = new Intent(this,ModifyPasswordPage.class);
        startActivity(i);
    }
    private void handleResp(JSONObject response) {

        // The JSON is serialised back to a string because CommonResponse parses from text.
        CommonResponse commonResponse = CommonResponse.getCommonResponse(response.toString());
        if ("0000".equals(commonResponse.getCode())) {

            Intent i = new Intent(this, MainActivity.class);
            // Assumes datas is a String on success; another type would throw ClassCastException
            // here.
            String token = (String) commonResponse.getDatas();
            SaveLoginInfo.setToken(token);
            // The token is saved before the user info is fetched with the openid and access token
            // from the intent.
            LoginUtils.fetchUserInfoWithWx(openid,accessToken);
            // MainActivity is started without finishing this page.
            startActivity(i);
        } else {
            ToastUtils.showToast(commonResponse.getMsg());
        }
    }

    //judge if this is phone number
    private boolean isPhoneNumber(String phoneNumber) {
        // Shows "please enter a correct phone number" and returns false when ValidateUtils rejects
        // the input.
        if (ValidateUtils.isNotMobileNO(phoneNumber)) {
            ToastUtils.showToast("请输入正确的手机号");
            return false;
        }
        return true;
    }

    /**
     * Read on each call, so each request uses the phone typed at that moment.
     */
    private String getUsername() {
        return rii_username.getInputString();
    }

    //set count down view
    private void countDown() {
        // The button is greyed, disabled and set to "60s" before the timer's first tick.
        countDownInit();
        // Total of TIMERNUMBER * 1000 = 60000 ms, ticking every 1000 ms.
        new CountDownTimer(TIMERNUMBER * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 59400 ms shows "59s".
                setCountDownNumber((int) (millisUntilFinished / 1000));

            }

            @Override
            public void onFinish() {
                // When time runs out, the button text becomes "send again" and the button is
                // clickable again.
                restoreVertifyImg();
            }
        }.start();
    }

    private void setCountDownNumber(int number) {
        btn_send_vertify_code.setText(number + "s");
    }

    private void restoreVertifyImg() {
        btn_send_vertify_code.setText("再次发送");
        // Restores the white background that countDownInit replaced with grey.
        btn_send_vertify_code.setBackgroundResource(R.drawable.white_bg_4_corner);
        btn_send_vertify_code.setClickable(true);
    }

    private void countDownInit() {
        btn_send_vertify_code.setBackgroundResource(R.drawable.grey_bg_4corner);
        setCountDownNumber(TIMERNUMBER);
        btn_send_vertify_code.setClickable(false);
    }


}
