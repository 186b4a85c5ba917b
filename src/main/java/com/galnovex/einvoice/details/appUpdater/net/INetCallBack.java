package com.galnovex.einvoice.details.appUpdater.net;

/**
 * 网络访问的回调接口。
 */
public interface INetCallBack {

    /**
     * 当网络访问成功时的回调方法
     * @param result
     */
    void success(String result);

    /**
     * 当网络访问失败时的回调方法
     * @param throwable
     */
    void failed(Throwable throwable);
}
