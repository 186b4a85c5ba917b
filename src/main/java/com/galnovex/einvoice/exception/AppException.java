package com.galnovex.einvoice.exception;

/**
 * app异常类
 */

public class AppException extends RuntimeException {

    
}
