/*
 * Drives the style scheme name form eb_templatestyle, which is opened with a status and a
 * base64-serialized style pojo. In ADDNEW the form saves a new scheme under a new id, carrying the
 * pojo's styles and not marked as default. In EDIT it renames the scheme in place. A name another
 * scheme of the model already has is refused with a notification, and the form stays open.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.template.style.TemplateStylePojo;

/**
 * The style scheme name form on a model with the schemes 默认方案 (preset, default), 蓝色方案 and 绿色方案.
 */
class DynamicTemplateStylePluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/styles.json");
    }

    private static IFormView open(OperationStatus status, TemplateStylePojo pojo) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_templatestyle");
        param.setStatus(status);
        param.setCustomParam("model", 10L);
        // The form receives the pojo in serialized form, so any change made to it before opening,
        // such as a border colour, is what gets saved.
        param.setCustomParam("stylePojo", SerializationUtils.serializeToBase64(pojo));
        return FormRuntime.open(param);
    }

    @Test
    void savesANewSchemeWithTheStylesOfTheOneItCopies() {
        TemplateStylePojo blue = TemplateProcessHelper.getByIdTemplateStylePojo(302L);
        // The colour is changed only on this in-memory copy, and the check below shows the new
        // scheme saved with it.
        blue.setBorderColorString("#0000FF");
        IFormView view = open(OperationStatus.ADDNEW, blue);
        FormRuntime.setValue(view, "name", new OrmLocaleValue("我的方案"));
        FormRuntime.click(view, "btn_ok");

        Long newId = (Long) ((FormView) view).getReturnData();
        // newId is unboxed for the comparison, which would throw if no id were returned.
        assertTrue(newId != 302L);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_templatestyle", "id,model,name,isdefault,preset",
                new QFilter[]{new QFilter("id", "=", newId)});
        assertEquals("我的方案", saved.getLocaleString("name").getLocaleValue());
        assertEquals(10L, saved.getLong("model"));
        // A copied scheme is never saved as the default, even when the scheme it copies is.
        assertFalse(saved.getBoolean("isdefault"));
        assertEquals("#0000FF", TemplateProcessHelper.getByIdTemplateStylePojo(newId).getBorderColorString());
        assertTrue(((FormView) view).isClosed());
    }

    @Test
    void renamesOnlyToANameTheModelDoesNotHave() {
        IFormView view = open(OperationStatus.EDIT, TemplateProcessHelper.getByIdTemplateStylePojo(302L));
        // 绿色方案 belongs to another scheme, so the notification names it and the form stays open.
        FormRuntime.setValue(view, "name", new OrmLocaleValue("绿色方案"));
        FormRuntime.click(view, "btn_ok");
        assertTrue(((FormView) view).getNotifications().get(0).contains("绿色方案"));
        assertFalse(((FormView) view).isClosed());

        FormRuntime.setValue(view, "name", new OrmLocaleValue("深蓝方案"));
        FormRuntime.click(view, "btn_ok");
        // A successful rename returns the id of the edited scheme, 302, and not a new one.
        assertEquals(302L, ((FormView) view).getReturnData());
        assertEquals("深蓝方案", QueryServiceHelper.queryOne("eb_templatestyle", "name",
                new QFilter[]{new QFilter("id", "=", 302L)}).getLocaleString("name").getLocaleValue());

        // The scheme's own name is no clash: OK with the name unchanged saves.
        view = open(OperationStatus.EDIT, TemplateProcessHelper.getByIdTemplateStylePojo(302L));
        // The reopened form loads the pojo after the rename, so its name already matches.
        FormRuntime.setValue(view, "name", new OrmLocaleValue("深蓝方案"));
        FormRuntime.click(view, "btn_ok");
        assertTrue(((FormView) view).isClosed());
    }
}
