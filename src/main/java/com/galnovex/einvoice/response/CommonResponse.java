/*
 * Holds a reply's code, msg and optional datas. getCommonResponse builds it from JSON text, and
 * genSuccessResult builds a success reply with code "0000". The copy constructor carries over code
 * and msg only, so datas stays null.
 */
package com.galnovex.einvoice.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回数据统一封装
 */

public class CommonResponse implements ICommonResponse {
    public CommonResponse() {
    }

    public CommonResponse(String code, String msg) {
        setCode(code);
        setMsg(msg);
    }

    public CommonResponse(String code, String msg, Object datas) {
        setCode(code);
        setMsg(msg);
        setDatas(datas);
    }

    public CommonResponse(ICommonResponse commonResponse) {
        setCode(commonResponse.getCode());
        setMsg(commonResponse.getMsg());
    }
    private String code;
    private String msg;
    private Object datas;
    /**
     * JSONString可用此方法解析
     * @param jsonStr
     * @return
     */
    public static CommonResponse getCommonResponse(String jsonStr) {
        try {
            JSONObject jo = new JSONObject(jsonStr);
            // getString throws when code or msg is missing, and that makes the method return null.
            String jCode = jo.getString("code");
            String jMsg = jo.getString("msg");
            // optString yields "" when datas is absent, so a success reply never carries null
            // datas.
            String jDatas = jo.optString("datas");
            CommonResponse commonResponse;
            // datas is kept only for the success code "0000", the same code genSuccessResult uses,
            // and it is stored as its string form ("" when the reply has none).
            if (jCode.equals("0000")) {
                commonResponse = new CommonResponse(jCode, jMsg, jDatas);
            } else {
                commonResponse = new CommonResponse(jCode, jMsg);
            }
            return commonResponse;
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null for malformed JSON or a missing code or msg, and must check for it.
            return null;
        }
    }

    public static CommonResponse genSuccessResult(Object data) {
        return new CommonResponse("0000", "SUCCESS", data);
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }
    @Override
    public String getMsg() {
        return msg;
    }

    @Override
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getDatas() {
        return datas;
    }

    public void setDatas(Object datas) {
        this.datas = datas;
    }


}
