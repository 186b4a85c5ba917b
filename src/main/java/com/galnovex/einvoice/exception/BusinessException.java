package com.galnovex.einvoice.exception;

/**
 * 业务异常类
 */

public class BusinessException extends AppException {


}
