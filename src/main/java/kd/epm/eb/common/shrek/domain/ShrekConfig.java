/*
 * Holds a single flag that ShrekOlapServiceHelper.updateDimension reads. As a primitive it
 * defaults to false, so deletion is off unless a caller sets it.
 */
package kd.epm.eb.common.shrek.domain;

/**
 * 多维数据库维度同步的设置
 */
public class ShrekConfig {

    /**
     * 同步时删除维度中已不存在的成员的数据
     */
    private boolean delOlapMember;

    public boolean isDelOlapMember() {
        return delOlapMember;
    }

    public void setDelOlapMember(boolean delOlapMember) {
        this.delOlapMember = delOlapMember;
    }
}
