/*
 * Saves a template's preparation note record, linking the template id to an attachment URL and a
 * description text.
 */
package kd.epm.eb.spread.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 模板的编制说明（eb_weavedescentity：template、fileurl、description）
 */
public class AttachmentHelper {

    /**
     * 编制说明页填写的说明（weaveId）在模板保存后挂到模板上，带上附件地址和说明文字
     */
    public static void saveAttachInTemplate(Long templateId, String url, String desc, String weaveId) {
        // Loads the existing note by weaveId, or creates a new record when none is found, so the
        // call works as both update and insert. All three fields are then overwritten with the
        // arguments as given.
        DynamicObject weaveDesc = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(weaveId), "eb_weavedescentity");
        if (weaveDesc == null) {
            weaveDesc = BusinessDataServiceHelper.newDynamicObject("eb_weavedescentity");
        }
        weaveDesc.set("template", templateId);
        weaveDesc.set("fileurl", url);
        weaveDesc.set("description", desc);
        SaveServiceHelper.save(weaveDesc);
    }
}
