package kd.epm.eb.common.constant;

/**
 * 版本差异报告常量：主表、明细表的实体编码
 */
public interface VersionConstrastConstants {

    /**
     * 版本差异主表
     */
    String VC_MAIN = "bgm_versioncontrast";

    /**
     * 版本差异明细
     */
    String VC_REPORT = "bgm_versioncontrastreport";
}
