/*
 * Maps each invoice title card type to the string code stored for it; the codes run from 1 to 3 in
 * declaration order.
 */
package com.galnovex.einvoice.entity;

/**
 * 发票抬头（名片）类型，getIndex() 是 Invoicecard.type 中保存的值
 */
public enum InvoiceCardTypeEnum {
    /** 企业 */
    CORP("1"),
    /** 个人 */
    PERSONEL("2"),
    /** 政府机关/事业单位 */
    GOVERTMENT("3");

    private final String index;

    InvoiceCardTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
