/*
 * Callback run with no arguments; Serializable so it can be kept inside serialized objects.
 */
package com.galnovex.einvoice.interfaces;

import java.io.Serializable;

/**
 * 消息回调接口类
 */

public interface HandleMessageCallBack extends Serializable {
    void handleMessage();
}
