/*
 * Accessor contract for response objects that carry a result code and a message.
 */
package com.galnovex.einvoice.response;

/**
 * 返回数据的code和msg
 */

public interface ICommonResponse {
    String getCode();

    void setCode(String code);

    String getMsg();

    void setMsg(String msg);
}
