/*
 * Serializable bean carrying the invoice code, number, issue date, total amount and check code
 * from an OCR check; it only stores values. The date stays an unparsed String, while the total is
 * a BigDecimal that is null until set.
 */
package com.galnovex.einvoice.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 查验发票实体类
 */
@ApiModel("OCR查验结果")
public class OCRCheck implements Serializable {
    private static final long serialVersionUID = -6498592095143333193L;
    // 发票代码
    @ApiModelProperty("发票代码")
    private String fpdm;
    // 发票号码
    @ApiModelProperty("发票号码")
    private String fphm;
    // 开票日期
    @ApiModelProperty("开票日期")
    private String kprq;
    // 合计金额
    @ApiModelProperty("合计金额")
    private BigDecimal hjje;
    // 校验码
    @ApiModelProperty("校验码")
    private String jym;

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

    /**
     * BigDecimal equals also compares scale, so 10.0 and 10.00 differ there; compare amounts with
     * compareTo.
     */
    public BigDecimal getHjje() {
        return hjje;
    }

    public void setHjje(BigDecimal hjje) {
        this.hjje = hjje;
    }

    public String getJym() {
        return jym;
    }

    public void setJym(String jym) {
        this.jym = jym;
    }
}
