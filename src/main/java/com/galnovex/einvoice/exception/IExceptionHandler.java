package com.galnovex.einvoice.exception;

/**
 * 异常处理接口类
 */

public interface IExceptionHandler {



}
