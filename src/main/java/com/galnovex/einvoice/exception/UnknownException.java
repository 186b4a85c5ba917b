package com.galnovex.einvoice.exception;

/**
 * 未知异常类
 */

public class UnknownException extends AppException {


}
