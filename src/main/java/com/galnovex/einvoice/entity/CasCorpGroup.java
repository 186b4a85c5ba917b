/*
 * Holds one company and the corp records filed under it, as shown in the profile page's grouped
 * list. Equality and hash code rest on corpId alone, so a list of groups can be searched with a
 * probe group that has only its id set.
 */
package com.galnovex.einvoice.entity;

import java.util.List;

/**
 * 同一公司（corpId）下的公司记录分组
 */
public class CasCorpGroup {
    /**
     * 公司id，分组依据
     */
    private String corpId;
    /**
     * 公司名
     */
    private String corpName;
    /**
     * 父公司名称
     */
    private String rootName;
    /**
     * 该公司下的记录
     */
    private List<CasCorp> corps;

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public List<CasCorp> getCorps() {
        return corps;
    }

    public void setCorps(List<CasCorp> corps) {
        this.corps = corps;
    }

    /**
     * Two groups are equal when their corp ids are equal, so List.contains and List.indexOf find
     * the group of a corp id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CasCorpGroup)) return false;
        CasCorpGroup that = (CasCorpGroup) o;
        // Two null ids count as equal; for example two groups with corpId "7" but different names
        // or corps compare equal.
        return corpId == null ? that.corpId == null : corpId.equals(that.corpId);
    }

    @Override
    public int hashCode() {
        return corpId == null ? 0 : corpId.hashCode();
    }
}
