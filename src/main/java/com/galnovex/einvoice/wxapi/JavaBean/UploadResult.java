/*
 * Mutable result of an upload. It holds a code, an error message, PDF info text and a JSON object
 * of fp info. The constructor sets all four, and each field has a plain getter and setter.
 */
package com.galnovex.einvoice.wxapi.JavaBean;

import org.json.JSONObject;

public class UploadResult {
        JSONObject fpInfo;
         String uploadCode;
         String errMsg;
         String pdf_info;

        /**
         * Arguments come in a different order from the fields, with the three strings first and
         * the JSON object last, so swapping two strings still compiles.
         */
        public UploadResult(String uploadCode, String errMsg, String pdf_info, JSONObject fpInfo){
            this.uploadCode= uploadCode;
            this.errMsg = errMsg;
            this.pdf_info = pdf_info;
            // Only the reference is stored, so later changes to the caller's object show through
            // getFpInfo.
            this.fpInfo =fpInfo;
        }

        public String getPdf_info() {
            return pdf_info;
        }

        public void setPdf_info(String pdf_info) {
            this.pdf_info = pdf_info;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getUploadCode() {
            return uploadCode;
        }

        public void setUploadCode(String uploadCode) {
            this.uploadCode = uploadCode;
        }

        public JSONObject getFpInfo() {
            return fpInfo;
        }

        public void setFpInfo(JSONObject fpInfo) {
            this.fpInfo = fpInfo;
        }
    }
