/*
 * Serializable type with no fields or methods; it only fixes serialVersionUID at 1.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

/**
 * 固定报表浮动区域的序列号设置，由序列号设置界面给出，存于区域设置
 */
public class FixReportRowSeqDto implements Serializable {
    private static final long serialVersionUID = 1L;
}
