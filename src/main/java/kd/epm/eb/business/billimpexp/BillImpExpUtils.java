/*
 * Opens the shared import form for an entry, builds column definitions from the entry's
 * properties, and creates the import handler whose class name travels in the form parameters. The
 * handler class name has to be put into the parameters by the caller before newHandler is called.
 */
package kd.epm.eb.business.billimpexp;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 单据分录导入导出：打开导入界面、按分录字段建列配置、创建业务处理类。
 * 模板第1行为列标题（必填列带“*”），第2行为列标识，数据从第3行起。
 */
public class BillImpExpUtils {

    /**
     * Form id of the shared import page.
     */
    public static final String IMPORT_FORM = "eb_billimport";

    /**
     * Parameter key whose value is the fully qualified handler class name.
     */
    public static final String HANDLER_CLASS = "IMPORTHANDLERCLASSNAME";

    private BillImpExpUtils() {
    }

    public static void openImportPage(IFormView view, String entryKey, String title, Map<String, Object> params,
                                      CloseCallBack closeCallBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(IMPORT_FORM);
        fsp.setCaption(title);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // entryKey is set after the map is copied in, so it replaces any "entryKey" the caller's
        // params held.
        fsp.setCustomParams(params);
        fsp.setCustomParam("entryKey", entryKey);
        fsp.setCloseCallBack(closeCallBack);
        view.showForm(fsp);
    }

    /**
     * 分录的每个字段一列（id、seq 除外），下拉字段为下拉列
     */
    public static BillColGroup buildColGroup(IFormView view, String entryKey) {
        BillColGroup colGroup = new BillColGroup();
        // The entry's row type lists every property a row holds, including system ones.
        DynamicObjectType entryType = view.getModel().getDataEntityType().getItemType(entryKey);
        for (IDataEntityProperty property : entryType.getProperties()) {
            String key = property.getName();
            // Row id and sequence are skipped, so they are never exported or imported.
            if ("id".equals(key) || "seq".equals(key)) {
                continue;
            }
            // A property whose control is a ComboEdit becomes a ComboCol; key and caption both
            // start as the property name.
            ExcelCol col = view.getControl(key) instanceof ComboEdit ? new ComboCol(key, key) : new ExcelCol(key, key);
            colGroup.getBaseCols().put(key, col);
        }
        return colGroup;
    }

    public static IBillImpExpHandler newHandler(Map<String, Object> params) {
        try {
            // The class needs a no-argument constructor; a missing parameter makes Class.forName
            // fail with NullPointerException, and a class that does not implement the interface
            // fails the cast.
            return (IBillImpExpHandler) Class.forName((String) params.get(HANDLER_CLASS)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Checked reflection failures are rethrown unchecked, with the cause kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
