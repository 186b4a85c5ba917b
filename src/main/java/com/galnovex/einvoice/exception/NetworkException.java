package com.galnovex.einvoice.exception;

/**
 *  网络异常类
 */

public class NetworkException extends ServiceException {


}
