/*
 * Helpers for the login flow: sizing a drawable, RSA-encrypting a password with a key read through
 * HttpUtils, checking a password for forbidden characters and length, and loading the user's
 * profile on a new thread. Both profile loaders request the profile with the saved token, unwrap
 * datas.user and pass that object to the same four SaveLoginInfo calls in the same order. The
 * WeChat variant first fills in a missing avatar: it reads the WeChat user info, downloads the
 * head image through PicUtils, uploads it as Base64 and, on a 0000 reply, writes that Base64 into
 * the profile before saving. Neither loader gives the caller a result or a callback.
 */
package com.galnovex.einvoice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.galnovex.einvoice.details.SaveLoginInfo;

import java.io.ByteArrayOutputStream;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 登录工具类
 */

public class LoginUtils {
    // 不允许的密码特殊字符
    private static final String PWDINVALIDALLREGEX = "[':;',<>/‘；：”“'\"。，、]+";

    // Drawable setBounds
    public static Drawable setDrawableSize(Context context, int id) {
        Drawable drawable;
        // The two-argument getDrawable with a theme exists only from API 21, so older devices use
        // the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getResources().getDrawable(id, null);// 5.0之后
        } else {
            drawable = context.getResources().getDrawable(id);// 5.0之前
        }
        // The bounds are fixed pixel values, 65 wide and 70 high, whatever the drawable's own size
        // or the screen density.
        drawable.setBounds(0, 0, 65, 70);// 设置边界 左,上,右,下

        return drawable;
    }

    // 密码加密接口
    public static String encodePassword(String password, String type) {
        // 读取模数和指数
        HashMap<String, String> map = HttpUtils.getModuleAndExponent("https://invoice-portal.example");
        // The hex strings for the key come back under the keys exponent and modules, and RSAUtils
        // builds the public key from them. The lookup runs again on every call, with no caching
        // here.
        String exponentHexStr = map.get("exponent");
        String moduleHexStr = map.get("modules");
        RSAPublicKey publicKey;
        publicKey = RSAUtils.getPublicKey(moduleHexStr, exponentHexStr);
        String encryptPwd = null;
        try {
            // type is only written to the log; it does not change how the password is encrypted.
            Log.i("Encode Password Type", type);
            encryptPwd = RSAUtils.encryptByPublicKey(password, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptPwd + "_encrypted";
    }

    // 密码是否有非法字符
    public static boolean isInvaildedPassword(String password) {
        // find() is true as soon as one forbidden character appears anywhere in the trimmed
        // password: "ab;c" gives true, while "abc d" gives false because a space is not in the
        // class. An empty password gives false, and a null one fails at trim().
        Pattern pattern = Pattern.compile(PWDINVALIDALLREGEX);
        Matcher matcher = pattern.matcher(password.trim());

        if (matcher.find()) {
            return true;
        }
        return false;
    }

    // 是否含有非法的密码，返回包含的非法字符
    public static String isVaildedPasswordForResult(String password) {
        // Each match is a run of adjacent forbidden characters, appended in order with repeats
        // kept: "a<b>;c" matches "<" and then ">;", so the result is "<>;". An empty result means
        // no forbidden character was found.
        StringBuffer invalidatePwdBuffer = new StringBuffer();
        Pattern pattern = Pattern.compile(PWDINVALIDALLREGEX);
        Matcher matcher = pattern.matcher(password.trim());

        while (matcher.find()) {
            invalidatePwdBuffer.append(matcher.group());
        }
        return invalidatePwdBuffer.toString();
    }

    // 判断长度是否在6-20
    public static boolean isBetweenLen(String password) {
        // matches() needs the whole trimmed string to fit, counted in UTF-16 chars: "  abcde  "
        // trims to 5 chars and fails, and 21 chars also fail. '.' does not match line terminators,
        // so a password with an inner newline fails too.
        Pattern pattern = Pattern.compile(".{6,20}");
        Matcher matcher = pattern.matcher(password.trim());

        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    // 获取用户信息
    public static void fetchUserInfo() {
        // Each call starts a new thread. The token is read when that thread runs, not when the
        // method is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://invoice-portal.example";
                String urlPrefix = "/piaoeda-web/mobile/profile?token=";
                String urlSuffix = SaveLoginInfo.getToken();
                url = url.concat(urlPrefix.concat(urlSuffix));
                String result = HttpUtils.doGetString(url);
                try {
                    // A reply that is not JSON, or that lacks datas or datas.user, throws here and
                    // is only logged, so nothing is saved.
                    JSONObject json = new JSONObject(result);
                    json = json.getJSONObject("datas");
                    json = json.getJSONObject("user");
                    SaveLoginInfo.setUserinfo(json);
                    SaveLoginInfo.setPortrait(json);
                    SaveLoginInfo.insertProfile(json);
                    SaveLoginInfo.setUnionId(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取用户信息_来自微信登录
     */
    public static void fetchUserInfoWithWx(final String openid, final String access_token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://invoice-portal.example";
                String urlPrefix = "/piaoeda-web/mobile/profile?token=";
                String urlSuffix = SaveLoginInfo.getToken();
                url = url.concat(urlPrefix.concat(urlSuffix));
                String result = HttpUtils.doGetString(url);
                try {
                    JSONObject json = new JSONObject(result);
                    json = json.getJSONObject("datas");
                    json = json.getJSONObject("user");
                    // 当服务端没有头像信息时，使用微信用户信息
                    String logo = json.getString("logo");
                    // 步骤一：获取用户微信信息
                    if (logo == null || "".equals(logo) || "null".equals(logo)) {
                        String infoUrl = "https://api.weixin.qq.com/sns/userinfo";
                        String accessTokenUrl = "?access_token=" + access_token;
                        String openidUrl = "&openid=" + openid;
                        infoUrl = infoUrl.concat(accessTokenUrl).concat(openidUrl);
                        String infoResult = HttpUtils.doGetString(infoUrl);
                        // A WeChat reply that is not JSON throws past the inner try into the outer
                        // catch, so in that case the profile is not saved at all.
                        JSONObject infoJson = new JSONObject(infoResult);
                        // optString returns an empty string instead of throwing when headimgurl is
                        // missing, so the avatar steps are simply skipped.
                        String headImgUrl = infoJson.optString("headimgurl");
                        // 步骤二：下载微信用户头像
                        if (headImgUrl != null && !"".equals(headImgUrl)) {
                            String headImagePath = PicUtils.getWxHeadImage(headImgUrl);
                            // 步骤三：上传头像到服务端
                            if (headImagePath != null && !"error".equals(headImagePath)) {
                                String uploadUrl = "https://invoice-portal.example/piaoeda-web/mobile/profile/avatar/upload?token=" + SaveLoginInfo.getToken();
                                JSONObject object = new JSONObject();
                                // Any failure here, such as an image that does not decode, is
                                // caught, so the profile is still saved after a failed upload.
                                try {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPurgeable = true;
                                    Bitmap b = BitmapFactory.decodeFile(headImagePath, options);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // The image is decoded and then re-encoded as JPEG at quality
                                    // 100, so the upload carries these JPEG bytes and not the
                                    // downloaded file's bytes. Base64.DEFAULT puts line breaks
                                    // into the encoded text.
                                    b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    byte[] bytes = baos.toByteArray();
                                    // 二进制转码
                                    String imageBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                                    object.put("logo", imageBase64);
                                    // 发送POST请求上传图片
                                    String uploadResult = HttpUtils.doPostJson(uploadUrl, object.toString());
                                    JSONObject jsonResult = new JSONObject(uploadResult);
                                    String code = jsonResult.getString("code");
                                    // Only the reply code 0000 counts as success. Any other code
                                    // leaves the profile's logo unchanged, and the user info is
                                    // still saved.
                                    if ("0000".equals(code)) {
                                        // 步骤四：上传成功后，将头像Base64码放进用户信息中
                                        json.put("logo", imageBase64);
                                        Log.i("fetchUserInfoWithWx", "success success success success success ");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    SaveLoginInfo.setUserinfo(json);
                    SaveLoginInfo.setPortrait(json);
                    SaveLoginInfo.insertProfile(json);
                    SaveLoginInfo.setUnionId(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
