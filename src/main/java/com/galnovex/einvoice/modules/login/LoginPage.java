/*
 * Login screen that shows a splash image, an optional one-time guide page and a no-network
 * overlay, then signs the user in by typed account and password, by stored credentials, or by
 * starting a WeChat authorization. Typed and stored logins both post the account and an encoded
 * password to one login endpoint on myThreadManager worker tasks. A "0000" reply saves the token
 * and chains to a profile request; that request's success hands myThreadManager a callback that
 * opens MainActivity and closes this screen. onCreate, UiInit, doLogin and handleLoginResponse
 * share the autoLogin and donotAutoLogin flags, which decide whether a failed login is reported. A
 * notice fetched at start fills msg for the notice button.
 */
package com.galnovex.einvoice.modules.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.galnovex.einvoice.MainActivity;
import com.galnovex.einvoice.MainApplication;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.details.GuideAdapter;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.LoginUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPage extends AppCompatActivity implements View.OnClickListener {
    private ImageView iv_splash_img;
    private EditText et_username;
    private EditText et_password;

    private Context context;

    /**
     * Read from the intent, forced true by UiInit when a stored password exists, and cleared by
     * doLogin; while it is true and donotAutoLogin is false, failed logins are not toasted.
     */
    private boolean autoLogin;
    private boolean wxAutoLogin;

    private String encodePwd;

    private RelativeLayout checkNetwork;
    private RelativeLayout main_reload;
    private LinearLayout networkCheck;
    private LinearLayout netWorkRefresh;
    /**
     * Becomes true once the user taps either button of the no-network overlay; it keeps
     * checkNetwork from inflating a second overlay and enables the network-type toast.
     */
    private boolean networkReload = false;
    private RelativeLayout rl_login_main;

    /**
     * Both flags are set only when the screen is opened with source "logout"; they cut the splash
     * to 100 ms and block the stored-credential login.
     */
    private boolean donotShowSplash = false;
    private boolean donotAutoLogin = false;
    /**
     * Notice text for the notice button; empty means there is nothing to show, and taps are then
     * ignored.
     */
    private String msg = "";
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //竖屏
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The extras are read before UiInit because the splash delay and the auto-login decision
        // depend on them.
        String source = getIntent().getStringExtra("source");
        autoLogin = getIntent().getBooleanExtra("autoLogin", false);
        wxAutoLogin = getIntent().getBooleanExtra("wxAutoLogin", false);
        // A logout start clears the stored password before UiInit reads it, so UiInit cannot turn
        // autoLogin back on.
        if (source != null && "logout".equals(source)) {
            donotShowSplash = true;
            donotAutoLogin = true;
            SaveLoginInfo.setPassword("");
        }

        //UI初始化
        UiInit();
        // checkNetwork adds its overlay to rl_login_main, so it must run after UiInit has looked
        // that layout up.
        checkNetwork();
        getSysMsg();
        //清除桌面角标
        ShortcutBadger.removeCount(this);
        com.galnovex.einvoice.details.ShortcutBadger.setNumber(0);
        // autoLogin may have been set by UiInit: with a non-empty stored password and no logout
        // source, the stored user code and encoded password are sent even without the autoLogin
        // extra.
        if (autoLogin && !donotAutoLogin) {
            autoLogin(SaveLoginInfo.getUsercode(), SaveLoginInfo.getPassword());
        }
        if (wxAutoLogin) {
            loginFromWx();
        }
        // context is assigned last; doLogin's wifi check and the notice dialog read it, and both
        // run only after onCreate has returned.
        context = this;
    }

    /**
     * Shows the no-network overlay when there is no active network and removes it otherwise. The
     * overlay is inflated and wired only while networkReload is false. Both of its buttons set it,
     * so a retry reuses the one overlay and shows its reload panel again.
     */
    private void checkNetwork() {
        //获得连接服务
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        //获得连接对象
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        //判断网络连接是否为NULL
        if (activeNetwork == null) {
            // The first failed check inflates the overlay and wires its buttons; later calls after
            // a retry reuse that overlay and only show its reload panel again.
            if (!networkReload) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                checkNetwork = (RelativeLayout) inflater.inflate(R.layout.check_network, null);
                rl_login_main.addView(checkNetwork, new WindowManager.LayoutParams());
                main_reload = (RelativeLayout) checkNetwork.findViewById(R.id.rl_main_reload);
                networkCheck = (LinearLayout) checkNetwork.findViewById(R.id.ll_main_checkNetwork);
                netWorkRefresh = (LinearLayout) checkNetwork.findViewById(R.id.ll_main_refresh);
                networkCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        networkReload = true;
                        checkNetwork();
                    }
                });
                netWorkRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        networkReload = true;
                        main_reload.setVisibility(View.GONE);
                        checkNetwork();
                    }
                });
            }
            // main_reload is assigned only in the block above, so this line relies on an earlier
            // failed check having run with networkReload false.
            main_reload.setVisibility(View.VISIBLE);
            Toast.makeText(this, "当前网络不可用", Toast.LENGTH_SHORT).show();

        } else if (null != activeNetwork && activeNetwork.isAvailable() && networkReload) {
            // The network type is toasted only after a retry, because networkReload is false at
            // startup.
            Toast.makeText(this, "当前是" + activeNetwork.getTypeName() + "网络", Toast.LENGTH_SHORT).show();
            if (checkNetwork != null) {
                rl_login_main.removeView(checkNetwork);
            }
        } else {
            // Covers a connected network before any retry and a present but unavailable one;
            // removeView is guarded because no overlay exists when the first check found a
            // network.
            if (checkNetwork != null) {
                rl_login_main.removeView(checkNetwork);
            }
        }
    }


    /**
     * 初始化UI
     */
    private void UiInit() {
        iv_splash_img = (ImageView) findViewById(R.id.iv_splash_img);
        rl_login_main = (RelativeLayout) findViewById(R.id.rl_login_main);
        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving the splash bitmap's
        // memory at the cost of transparency.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash_loading, opt);
        iv_splash_img.setBackground(new BitmapDrawable(getResources(), bitmap));
        // One-shot timer: after the delay it shows the guide page and drops the splash on the UI
        // thread, since views may be changed only there.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The single task ends the timer, so its thread does not outlive it.
                timer.cancel();
                runOnUiThread(new Runnable() {//回到主UI线程执行
                    @Override
                    public void run() {
                        //显示引导页
                        setGuidePage();
                        // The background is cleared before recycle so the view no longer draws the
                        // recycled bitmap.
                        iv_splash_img.setBackground(null);
                        bitmap.recycle();
                        iv_splash_img.setVisibility(View.GONE);

                    }
                });
            }
        };
        // donotShowSplash comes from a logout start and cuts the delay from 3000 ms to 100 ms;
        // onCreate must set it before calling UiInit.
        if (donotShowSplash) {
            timer.schedule(task, 100);
        } else {
            timer.schedule(task, 3000);
        }


        //用户名
        et_username = (EditText) findViewById(R.id.et_login_username);
        et_username.setText(SaveLoginInfo.getLoginName());
        //密码
        et_password = (EditText) findViewById(R.id.et_login_password);
        // Any non-empty stored password turns autoLogin on; onCreate then starts the
        // stored-credential login, and failure toasts stay hidden until doLogin clears the flag.
        String psw = SaveLoginInfo.getPassword();
        if (psw != null && !"".equals(psw)) {
            autoLogin = true;
        }

        // Pressing Done on the password keyboard logs in like the login button; returning true
        // consumes every editor action, not only Done.
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                return true;
            }
        });

    }

    //获取系统消息
    private void getSysMsg() {
        // Runs on a worker task; only a "0000" reply reaches the UI, through a callback handed to
        // myThreadManager, while other codes toast the server's msg.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://sysmsg.example/mock/3058/sysmsg";
                    String jsonStr = HttpUtils.doGetString(url);
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String code = jsonObject.optString("code");
                    // This local msg shadows the field; only setSysMsg writes the field.
                    String msg = jsonObject.getString("msg");

                    if ("0000".equals(code)) {
                        final JSONObject datas = jsonObject.getJSONObject("datas");
                        HandleMessageCallBack callBack = new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {
                                setSysMsg(datas);
                            }
                        };
                        myThreadManager.messageToHandler(callBack);
                    } else {
                        ToastUtils.showToast(msg);

                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks msg or datas, lands here; network
                    // errors only print a trace.
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);
    }

    /**
     * Keeps the notice only when showMsg is "Y" and otherwise hides the notice button, leaving msg
     * empty. A missing msgContent or showMsg key throws before either branch, so the button stays
     * visible and msg stays empty.
     */
    private void setSysMsg(JSONObject datas) {
        try {
            String m = datas.getString("msgContent");
            if ("Y".equals(datas.getString("showMsg"))) {
                msg = m;
            } else {
                findViewById(R.id.btn_user_msg).setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * 设置引导界面
     */
    private void setGuidePage() {
        // The guide is shown only while SaveLoginInfo.getGuidePage() is true, and
        // SaveLoginInfo.setGuidePage() is called right after it is added.
        if (SaveLoginInfo.getGuidePage()) {
            // A one-element array lets the anonymous listener and timer task read the pager
            // reference and set it to null.
            final ViewPager[] viewPager = {new ViewPager(LoginPage.this)};
            LinearLayout item_pic_advance = (LinearLayout) View.inflate(LoginPage.this, R.layout.guide_page1, null);
            ArrayList<View> list = new ArrayList<View>();
            list.add(item_pic_advance);
            viewPager[0].setAdapter(new GuideAdapter(list));
            rl_login_main.addView(viewPager[0]);
            ImageView img = (ImageView) item_pic_advance.findViewById(R.id.ib_guide_view1);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_page1, opt);
            img.setBackground(new BitmapDrawable(getResources(), bitmap));
            // Tapping the image dismisses the guide early; setting the slot to null tells the
            // timer below to skip its removal.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_login_main.removeView(viewPager[0]);
                    viewPager[0] = null;
                }
            });
            SaveLoginInfo.setGuidePage();
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (viewPager[0] != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rl_login_main.removeView(viewPager[0]);
                            }
                        });
                    }
                }
            };
            // Without a tap the guide is removed after 5000 ms; the timer cancels itself on its
            // single run.
            timer.schedule(task, 5000);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches taps by view id; register and forgot-password both open CheckUser and pick
        // the flow through the type extra.
        switch (v.getId()) {
            case R.id.btn_login_login:
                login();
                break;
            case R.id.btn_login_register:
                Intent intent = new Intent(this, CheckUser.class);
                intent.putExtra("type", "register");
                startActivity(intent);
                break;
            case R.id.ll_login_from_wx:
                loginFromWx();
                break;
            case R.id.btn_login_forget_pwd:
                Intent intent2 = new Intent(this, CheckUser.class);
                intent2.putExtra("type", "forgetPassword");
                startActivity(intent2);
                break;
            case R.id.btn_user_msg:
                // An empty msg means no notice was fetched or it was not flagged for display, so
                // the tap does nothing.
                if ("".equals(msg)) {
                    return;
                }
                AlertDialog.Builder build = new AlertDialog.Builder(context);
                build.setTitle("服务通知");
                build.setMessage(msg);
                build.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                build.create().show();

                break;
            case R.id.btn_user_protocol:
                Intent intent1 = new Intent(this, ProtocolPage.class);
                intent1.putExtra("type", "userProtocol");
                startActivity(intent1);
                break;

        }
    }


    /**
     * 使用微信登录
     */
    private void loginFromWx() {
        // Without WeChat installed the user gets a toast and no request is sent.
        boolean wxInstalled = MainApplication.api.isWXAppInstalled();
        if (!wxInstalled) {
            ToastUtils.showToast("您未安装微信");
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "einvoice_login";

        // Only sends the authorization request; nothing in this class receives the answer.
        MainApplication.api.sendReq(req);
    }


    /**
     * 登录
     */
    private void login() {
        final String username = et_username.getText().toString().trim();
        // The typed account is saved as both username and user code before the request, so it is
        // kept even if the login fails.
        SaveLoginInfo.setUsername(username);
        SaveLoginInfo.setUsercode(username);
        // The password argument is null because doLogin reads the password field itself.
        doLogin(username, null);
    }

    private void doLogin(final String username, String psw) {
        if (!"https://invoice.company.example".contains(".com")) {
            if (!HttpUtils.isWifiEnabled(context)) {
                ToastUtils.showToast("无线网络不可用");
                return;
            }

        }
        final String pswStr = et_password.getText().toString().trim();
        // An empty password stops here with a toast, before any request is made.
        if ("".equals(pswStr)) {
            ToastUtils.showToast("请输入密码");
            return;
        }
        // Clearing both flags marks this as a user-started login, so handleLoginResponse toasts
        // failures.
        autoLogin = false;
        donotAutoLogin = false;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                // Encoding runs on the worker task; the encoded value is stored before the request
                // and is what a later start of this screen uses to log in automatically.
                String encodePwd = LoginUtils.encodePassword(pswStr, "login");
                try {
                    SaveLoginInfo.setPassword(encodePwd);
                    jsonObject.put("account", username);
                    jsonObject.put("password", encodePwd);

                    String jsonStr = HttpUtils.doPostJson("https://invoice.company.example"
                            .concat("/cas/v1/mobile/user/mobileloginV2"), jsonObject.toString());

                    handleLoginResponse(jsonStr);
                } catch (JSONException e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                } catch (Exception e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);
    }

    /**
     * 用户自动登录数据
     *
     * @param username
     * @param psw
     */
    private void autoLogin(final String username, final String psw) {

        // psw is sent as stored, without encoding again, because doLogin saved the already encoded
        // form. Any error only prints a trace, so a failed automatic login is silent.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("account", username);
                    jsonObject.put("password", psw);

                    String jsonStr = HttpUtils.doPostJson("https://invoice.company.example"
                            .concat("/cas/v1/mobile/user/mobileloginV2"), jsonObject.toString());
                    //存入密码
                    SaveLoginInfo.setPassword(psw);

                    handleLoginResponse(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);

    }

    /**
     * Called by doLogin and autoLogin on their worker tasks. A "0000" code saves datas.token and
     * starts the profile request; any other code toasts msg unless this was an automatic login
     * (autoLogin true and donotAutoLogin false). A missing msg key throws JSONException even on
     * success, and the callers catch it.
     */
    private void handleLoginResponse(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);
        String code = jsonObject.optString("code");
        String msg = jsonObject.getString("msg");
        if ("0000".equals(code)) {
            JSONObject datas = jsonObject.getJSONObject("datas");
            String token = datas.getString("token");
            SaveLoginInfo.setToken(token);
            //获取用户信息
            getUserInfo();

        } else {
            if (autoLogin && !donotAutoLogin) {
                return;
            }
            ToastUtils.showToast(msg);
        }
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // Second request of every login: it sends the saved token as a query parameter and, on
        // "0000", stores datas.user through four SaveLoginInfo calls before opening the main
        // screen.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://invoice.company.example" + "/piaoeda-web/mobile/profile?token="
                            .concat(SaveLoginInfo.getToken());
                    String jsonStr = HttpUtils.doGetString(url);
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String code = jsonObject.optString("code");
                    String msg = jsonObject.getString("msg");
                    if ("0000".equals(code)) {
                        JSONObject datas = jsonObject.getJSONObject("datas");
                        final JSONObject userInfo = datas.getJSONObject("user");
                        SaveLoginInfo.setUserinfo(userInfo);
                        SaveLoginInfo.setPortrait(userInfo);
                        SaveLoginInfo.insertProfile(userInfo);
                        SaveLoginInfo.setUnionId(userInfo);
                        // Navigation goes through a callback handed to myThreadManager instead of
                        // running on this worker task.
                        HandleMessageCallBack callBack = new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {
                                LoginToMainActivity();
                            }
                        };
                        myThreadManager.messageToHandler(callBack);
                    } else {
                        ToastUtils.showToast(msg);
                    }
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


    /**
     * 登录转主页
     */
    private void LoginToMainActivity() {
        // finish removes the login screen, so Back from MainActivity does not return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
