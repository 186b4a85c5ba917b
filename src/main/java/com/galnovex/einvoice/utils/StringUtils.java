/*
 * Provides a single blank-string check.
 */
package com.galnovex.einvoice.utils;

/**
 * 自定义String返回值 Util 类
 **/
public class StringUtils {

    /**
     * 判断str是否为空或仅含空白，为空返回true
     * @param str
     * @return
     */
    public static Boolean isTrimEmpty(String str){
        if(str==null){
            return true;
        }
        // trim() drops only characters up to U+0020, so "\t " counts as empty but a full-width
        // space U+3000 does not.
        if (str.trim().equals("")){
            return true;
        }
        return  false;
    }

}
