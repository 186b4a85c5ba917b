/*
 * Serializable bean describing a company record together with its parent company, user and
 * department fields, and signing options; it has no logic beyond field access. Swagger annotations
 * label fields for the API model, and createTime and ts are hidden from it. Every field is a
 * String except corpType, an int that is 0 until set, and corpUserStatus, an Integer that is null
 * until set. Setters assign what they are given without validation, and toString returns the
 * department name rather than the company name.
 */
package com.galnovex.einvoice.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 公司信息
 */
@ApiModel(description = "公司实体")
public class CasCorp implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after compatible edits; changing it makes
     * earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -8521559790645343505L;
    /**
     * 公司id
     */
    @ApiModelProperty("公司id")
    private String corpId;
    /**
     * 父公司id
     */
    private String rootId;
    /**
     * 父公司名称
     */
    private String rootName;
    /**
     * 是否使用
     */
    @ApiModelProperty("是否使用")
    private String btrail = "Y";
    /**
     * 公司名
     */
    @ApiModelProperty("企业名称")
    private String corpName;
    /**
     * 公司地址
     */
    @ApiModelProperty("地址")
    private String corpAddress;
    /**
     * 组织机构代码
     */
    @ApiModelProperty("组织机构代码")
    private String orgCode;
    /**
     * 企业代码
     */
    @ApiModelProperty("企业编码")
    private String corpCode;
    /**
     * 企业类型
     */
    @ApiModelProperty("企业类型")
    private int corpType;
    /**
     * 执照号
     */
    @ApiModelProperty("工商执照注册号")
    private String businessLicense;
    /**
     * 联系人
     */
    @ApiModelProperty("联系人")
    private String contact;
    /**
     * 创建时间
     */
    @ApiModelProperty(hidden=true)
    private String createTime;
    /**
     * 企业电话
     */
    @ApiModelProperty("企业电话")
    private String corpPhone;
    /*** 电子邮箱 */
    @ApiModelProperty("企业邮箱")
    private String corpEmail;
    /**
     * 纳税人识别号
     */
    @ApiModelProperty("纳税人识别号")
    private String taxId;
    /*** 数据源 */
    @ApiModelProperty("数据源")
    private String dataSource;
    /** 操作员ID */
    private String userId;
    /** 部门ID */
    private String orgid;
    /**
     * 部门名称
     */
    private String orgname;
    /**
     * 用户编码
     */
    private String usercode;
    /**
     * 时间戳
     */
    @ApiModelProperty(hidden=true)
    private String ts;
    /**
     * 认证选项
     */
    private String authOpt;
    /**
     * 签名服务提供商
     */
    private String caProvider;
    /**
     * Unlike corpType this is a boxed Integer, so it is null until set, and unboxing it into an
     * int in that state throws NullPointerException.
     */
    private Integer corpUserStatus;
    /**
     * 是否为默认主体
     */
    private String isdefault;
    /**
     * 旧主体
     */
    private String oldUserCode;
    
	public String getOldUserCode() {
		return oldUserCode;
	}

	/**
	 * Assigns directly; like every setter here it accepts null and does not check the format.
	 */
	public void setOldUserCode(String oldUserCode) {
		this.oldUserCode = oldUserCode;
	}

	public String getCorpId() {
        return corpId;
    }

    public String getAuthOpt() {
        return authOpt;
    }

    public void setAuthOpt(String authOpt) {
        this.authOpt = authOpt;
    }

    /**
     * rootId and rootName are set independently; nothing here keeps the two consistent.
     */
    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    /**
     * The default flag is free text rather than a boolean, so callers must agree on its values;
     * nothing here checks them.
     */
    public String getIsdefault() {
        return isdefault;
    }

    public void setIsdefault(String isdefault) {
        this.isdefault = isdefault;
    }

    public Integer getCorpUserStatus() {
        return corpUserStatus;
    }

    public void setCorpUserStatus(Integer corpUserStatus) {
        this.corpUserStatus = corpUserStatus;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getCorpAddress() {
        return corpAddress;
    }

    public void setCorpAddress(String corpAddress) {
        this.corpAddress = corpAddress;
    }

    public String getCorpCode() {
        return corpCode;
    }

    public void setCorpCode(String corpCode) {
        this.corpCode = corpCode;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    /**
     * Returns 0 when setCorpType was never called, since the field is a primitive int with no
     * initializer.
     */
    public int getCorpType() {
        return corpType;
    }

    /**
     * Any int is accepted; no range is enforced.
     */
    public void setCorpType(int corpType) {
        this.corpType = corpType;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCorpEmail() {
        return corpEmail;
    }

    public void setCorpEmail(String corpEmail) {
        this.corpEmail = corpEmail;
    }

    public String getBusinessLicense() {
        return businessLicense;
    }

    public void setBusinessLicense(String businessLicense) {
        this.businessLicense = businessLicense;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getCorpPhone() {
        return corpPhone;
    }

    public void setCorpPhone(String corpPhone) {
        this.corpPhone = corpPhone;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getUsercode() {
        return usercode;
    }

    public void setUsercode(String usercode) {
        this.usercode = usercode;
    }

    /**
     * Returns "Y" until setBtrail is called, because the field is initialised to that value;
     * passing null stores null.
     */
    public String getBtrail() {
        return btrail;
    }

    public void setBtrail(String btrail) {
        this.btrail = btrail;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrgid() {
        return orgid;
    }

    public void setOrgid(String orgid) {
        this.orgid = orgid;
    }

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public String getCaProvider() {
        return caProvider;
    }

    public void setCaProvider(String caProvider) {
        this.caProvider = caProvider;
    }

    /**
     * Returns orgname, not corpName, so string concatenation, logging or any widget that shows
     * this object as text shows the department name, or null when orgname is unset.
     */
    @Override
    public String toString() {
        return orgname;
    }
}
