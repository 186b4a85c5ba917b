package com.galnovex.einvoice.exception;

/**
 * API异常类
 */

public class ApiException extends NetworkException {


}
