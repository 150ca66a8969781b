/*
 * Backs the modal form used to create or rename a template style. On OK it checks that the name is
 * unique within the model. In ADDNEW status it then saves a new style built from the Base64
 * "stylePojo" parameter. In any other status it updates the name and modifier fields of the
 * existing eb_templatestyle row. In both cases it returns the style id to the parent and closes.
 * Nothing happens if the name is taken or the parameter is absent.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DynamicTemplateStylePlugin extends AbstractFormPlugin {
	
	private static String NAME = "name";
	private static String BTN_CANCEL = "btn_cancel";
	private static String BTN_OK = "btn_ok";
	
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BTN_CANCEL, BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String keyStr = control.getKey();
        // 新增、修改
        if (BTN_OK.equals(keyStr)) {
            // Clears the model's changed flag before validation, so a form with unsaved edits is
            // not treated as modified when it closes.
            getModel().setDataChanged(false);

            //名称
            OrmLocaleValue value = (OrmLocaleValue) getModel().getValue(NAME);
            // Only the text in the current language is checked for duplicates, while the whole
            // multi-language value is what gets stored.
            String localeValue = value.getLocaleValue();

            // 验证名称重名
            if (checkNameRepeat(localeValue)) {
            	//获取对象TemplateStylePojo
                String stylePojo = (String) getView().getFormShowParameter().getCustomParam("stylePojo");
                // Without a stylePojo parameter, nothing is saved and the form stays open.
                if(stylePojo!=null) {
                	TemplateStylePojo templateStylePojo = (TemplateStylePojo) SerializationUtils.deSerializeFromBase64(stylePojo);
                	if(getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                		// A new style gets a fresh global id and a fresh number. It also gets the
                		// multi-language name serialized to Base64 and is never created as the
                		// default.
                		templateStylePojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                        templateStylePojo.setNumberString(GlobalIdUtil.genStringId());
                        templateStylePojo.setNameString(SerializationUtils.serializeToBase64(value));
                        templateStylePojo.setDefaultBoolean(false);
                        // 新增
                        TemplateService.getInstance().saveTemplateStyle(getModelId(),templateStylePojo);
                        
                	}else {
                		// The rename path changes only the name, modifier and modify date. If no
                		// row has that id, nothing is saved, but the id is still returned and the
                		// form closes.
                		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_templatestyle", "id,name,modifierfield,modifydatefield",
                                new QFilter[]{new QFilter("id", "=", templateStylePojo.getIdLong())});
                        if (dynamicObjects.length>0) {
                            DynamicObject dynamicObject = dynamicObjects[0];
                            dynamicObject.set("name", value);
                            dynamicObject.set("modifierfield", UserUtils.getUserId());
                            dynamicObject.set("modifydatefield", TimeServiceHelper.now());
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                	}
                	// The list plugin compares this id with its curr_style_id to decide whether to
                	// tell the parent page about the rename.
                	getView().returnDataToParent(templateStylePojo.getIdLong());//返回id
                    this.getView().close();
                }
            }
        }
    }


    /**
     * 重名校验
     */
    public boolean checkNameRepeat(String name) {
        // Returns true when the name is free, and false after showing a tip when it is taken.
        // Outside ADDNEW status the style's own id is excluded from the search. For example,
        // saving style 5 under its unchanged name "A" finds no other row, so the check passes.
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("name", "=", name));
        String stylePojo = (String) getView().getFormShowParameter().getCustomParam("stylePojo");
        if (stylePojo != null && !OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            filter.and(new QFilter("id", "!=", ((TemplateStylePojo) SerializationUtils.deSerializeFromBase64(stylePojo)).getIdLong()));
        }

        if (QueryServiceHelper.exists("eb_templatestyle", new QFilter[]{filter})) {
            this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在名称为“%1”的样式方案，请修改方案名称后再操作。",
                    "DynamicTemplateStylePlugin_1", "epm-eb-formplugin", name));
            return false;
        }
        return true;
    }
    
    /**
	 * 获取模型ID
	 */
	@Override
	public Long getModelId() {
        // Reads the "model" parameter that the list plugin sets when it opens this form; both the
        // duplicate check and the new-style save use it.
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }
}
