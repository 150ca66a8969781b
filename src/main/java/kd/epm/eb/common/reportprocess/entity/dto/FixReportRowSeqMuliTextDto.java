/*
 * Serializable type with no fields or methods; it only fixes serialVersionUID at 1.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

/**
 * 固定报表浮动区域序列号标题的多语言文本，由序列号设置界面给出
 */
public class FixReportRowSeqMuliTextDto implements Serializable {
    private static final long serialVersionUID = 1L;
}
