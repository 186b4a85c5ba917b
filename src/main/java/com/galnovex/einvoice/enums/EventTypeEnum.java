/*
 * Event types that each pair a dictionary code (value) with a Chinese display label (name). Every
 * action has a matching cancel entry.
 */
package com.galnovex.einvoice.enums;

/**
 * 事件类型
 * @ClassName: EventTypeEnum
 */
public enum EventTypeEnum {

    /**
     * 发票转移，字典：EVENT_TRANSFER_INVOICE
     */
    TRANSFER_INVOICE("EVENT_TRANSFER_INVOICE","发票转移"),

    /**
     * 取消发票转移，字典：EVENT_CANCEL_TRANSFER
     */
    CANCEL_TRANSFER_INVOICE("EVENT_CANCEL_TRANSFER","取消发票转移"),

    /**
     * 发票删除，字典：EVENT_DELETE_INVOICE
     */
    DELETE_INVOICE("EVENT_DELETE_INVOICE","发票删除"),

    /**
     * 取消发票删除，字典：EVENT_CANCEL_DELETE
     */
    CANCEL_DELETE_INVOICE("EVENT_CANCEL_DELETE","取消发票删除"),

    /**
     * 提交台账，字典：EVENT_SUBMIT_INVOICE
     */
    SUBMIT_INVOICE("EVENT_SUBMIT_INVOICE","提交台账"),

    /**
     * 取消提交台账，字典：EVENT_CANCEL_SUBMIT
     */
    CANCEL_SUBMIT_INVOICE("EVENT_CANCEL_SUBMIT","取消提交台账");

    EventTypeEnum(String value, String name){
        this.value = value;
        this.name = name;
    }

    private String value;
    private String name;

    public String getValue() {
        return value;
    }

    /**
     * The setters change the enum constant itself, which is shared across the process, so every
     * user of that constant sees the new value.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * This differs from the built-in name(). For TRANSFER_INVOICE, name() returns
     * "TRANSFER_INVOICE" while getName() returns the label "发票转移".
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
