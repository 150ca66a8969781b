/*
 * Copies float-row sequence data into a dialog's page cache: the area's sequence setting,
 * serialized to bytes, and the title texts held by the parent view.
 */
package kd.epm.eb.formplugin.template.service;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * 固定报表浮动区域的序列号：设置存于区域（页面缓存 rowseqinfo），标题的多语言文本存于页面缓存 floatRowSeqInfoCache
 */
public class FixReportFloatRowSeqService {

    private FixReportFloatRowSeqService() {
    }

    /**
     * 把区域的序列号设置与上级界面（模板设计）缓存中的序列号标题文本放入本界面缓存
     */
    public static void loadSeqMultiText(IMultiAreaSetting areaSetting, IFormView view) {
        // With no sequence setting nothing is written, so any earlier rowseqinfo value stays in
        // the cache.
        if (areaSetting.getRowSeq() != null) {
            view.getPageCache().put("rowseqinfo", ObjectSerialUtil.toByteSerialized(areaSetting.getRowSeq()));
        }
        IFormView parent = view.getParentView();
        String texts = parent == null ? null : parent.getPageCache().get("floatRowSeqInfoCache");
        // A missing parent or null or empty parent text is not copied, leaving this view's own
        // value in place.
        if (texts != null && !texts.isEmpty()) {
            view.getPageCache().put("floatRowSeqInfoCache", texts);
        }
    }
}
