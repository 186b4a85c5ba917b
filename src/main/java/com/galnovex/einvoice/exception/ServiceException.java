package com.galnovex.einvoice.exception;

/**
 * 服务异常类
 */

public class ServiceException extends AppException {


}
