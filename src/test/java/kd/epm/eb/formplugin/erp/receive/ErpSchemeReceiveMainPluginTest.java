package kd.epm.eb.formplugin.erp.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ErpSchemeReceiveMainPluginTest {

    @Test
    void theBatchIsParsedOnOpenAndReceivedOnceEveryObjectIsMapped() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("erp/receivemain.json");
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_erpschemereceivemain");
        parameter.setCustomParam("noticeId", 90L);
        FormView view = (FormView) FormRuntime.open(parameter);

        // 打开时解析：维度与同编码的成员已对上接收模型，E09 待选择
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_receive_data", "id, origindatanumber, origindataname, mappingrelation, tips",
                new QFilter[]{new QFilter("batchid", "=", "B9")}, "originbizid");
        assertEquals(3, rows.size());
        assertEquals(71L, rows.get(0).getLong("mappingrelation"));
        assertEquals(72L, rows.get(1).getLong("mappingrelation"));
        assertEquals("New plant", rows.get(2).getString("origindataname"));
        assertEquals(0L, rows.get(2).getLong("mappingrelation"));

        FormRuntime.itemClick(view, "toolbarap", "barreceive");
        assertTrue(view.getMessages().toString().contains("“E09”（eb_viewmember）未选择接收对象。"), view.getMessages().toString());

        DynamicObject e09 = BusinessDataServiceHelper.loadSingle(rows.get(2).getLong("id"), "eb_receive_data");
        e09.set("mappingrelation", 72L);
        SaveServiceHelper.save(new DynamicObject[]{e09});
        FormRuntime.itemClick(view, "toolbarap", "barreceive");
        assertTrue(view.getNotifications().contains("success: 接收成功。"), view.getNotifications().toString());
        assertEquals(3, QueryServiceHelper.query("eb_erp_mappingrelation", "id", new QFilter[]{new QFilter("model", "=", 70L)}).size());
        assertEquals("2", BusinessDataServiceHelper.loadSingle(90L, "epbs_mc_scheme_notice").getString("status"));

        FormRuntime.itemClick(view, "toolbarap", "barreceive");
        assertTrue(view.getNotifications().contains("tip: 通知已接收，不能再次接收。"), view.getNotifications().toString());
    }
}
