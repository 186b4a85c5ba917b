/*
 * Serializable bean for an invoice card: company name, taxpayer number, address, phone, bank name
 * and account, the revEmail and revPhone contacts, and the owning cuserid, plus a default flag,
 * timestamp, QR image and type. It only holds values, and its setters store whatever they are
 * given, including null.
 */
package com.galnovex.einvoice.entity;

import java.io.Serializable;

public class Invoicecard implements Serializable {

	/**
	 * Fixed so that serialized cards stay readable after compatible edits to the class.
	 */
	private static final long serialVersionUID = -1766997240241761940L;
	/**
	 * Primitive int, so it reads 0 until setInvCardPk is called.
	 */
	private int invCardPk;
	private String cuserid;
	private String corpName;
	private String taxPayerNo;
	private String address;
	private String phone;
	private String bankname;
	private String bankAccount;
	private String revEmail;
	private String revPhone;
	//是否为默认开票卡
	private boolean isDefault;
	//timestamp
	private String ts;
	private String qrimage;
    private String type;
	
	public int getInvCardPk() {
		return invCardPk;
	}
	public void setInvCardPk(int invCardPk) {
		this.invCardPk = invCardPk;
	}
	public String getCuserid() {
		return cuserid;
	}
	public void setCuserid(String cuserid) {
		this.cuserid = cuserid;
	}
	public String getCorpName() {
		return corpName;
	}
	public void setCorpName(String corpName) {
		this.corpName = corpName;
	}
	public String getTaxPayerNo() {
		return taxPayerNo;
	}
	public void setTaxPayerNo(String taxPayerNo) {
		this.taxPayerNo = taxPayerNo;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getBankname() {
		return bankname;
	}
	public void setBankname(String bankname) {
		this.bankname = bankname;
	}
	public String getBankAccount() {
		return bankAccount;
	}
	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}
	public String getRevEmail() {
		return revEmail;
	}
	public void setRevEmail(String revEmail) {
		this.revEmail = revEmail;
	}
	public String getRevPhone() {
		return revPhone;
	}
	public void setRevPhone(String revPhone) {
		this.revPhone = revPhone;
	}
	/**
	 * JavaBeans introspection names this boolean property "default", not "isDefault", because of
	 * the isDefault/setDefault accessor pair; mappers that rely on bean properties use that name.
	 */
	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	public String getTs() {
		return ts;
	}
	public void setTs(String ts) {
		this.ts = ts;
	}
	public String getQrimage() {
		return qrimage;
	}
	public void setQrimage(String qrimage) {
		this.qrimage = qrimage;
	}
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
}
