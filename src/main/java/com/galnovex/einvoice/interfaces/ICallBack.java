/*
 * Callback with no arguments and no result; the caller decides when it runs.
 */
package com.galnovex.einvoice.interfaces;

/**
 * 回调方法接口类
 */

public interface ICallBack {
    void call();
}
