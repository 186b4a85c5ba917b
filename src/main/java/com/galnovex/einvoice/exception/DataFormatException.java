package com.galnovex.einvoice.exception;

/**
 * 数据格式异常类
 */

public class DataFormatException extends BusinessException {


}
