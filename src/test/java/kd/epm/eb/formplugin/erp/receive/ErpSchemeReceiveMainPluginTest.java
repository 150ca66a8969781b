/*
 * Walks one ERP scheme notice through the whole receive wizard. Opening parses batch B9 into
 * eb_receive_data rows, the toolbar steps forward to the member step, and a member mapping is
 * edited, saved and received. Results are checked in the member tree, the mapping relations and
 * the notice status. A second receive is refused, and the data report range picker then shows
 * received members as pickable. The steps share state only through stored records, so the order of
 * clicks is part of what is tested.
 */
package kd.epm.eb.formplugin.erp.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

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
import kd.epm.eb.common.member.f7.MemberF7Parameter;

class ErpSchemeReceiveMainPluginTest {

    @Test
    void theBatchIsParsedMappedInTheStepsAndReceivedWithMarkedNewMembersCreatedAndTheRangePickerEnablesThem() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("erp/receivemain.json");
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_erpschemereceivemain");
        parameter.setCustomParam("noticeId", 90L);
        FormView view = (FormView) FormRuntime.open(parameter);

        // 打开时解析：维度与同编码的成员已对上接收模型，视图按此前的映射已接收，E09、X77 标记新增
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_receive_data", "originbizid, mappingrelation, tips",
                new QFilter[]{new QFilter("batchid", "=", "B9")}, "originbizid");
        // Rows are sorted by originbizid so the indexes are stable. Row 1 maps to relation 76, row
        // 3 has no relation yet (0), row 5 maps to 79, and row 6 carries tips "1".
        assertEquals(7, rows.size());
        assertEquals(76L, rows.get(1).getLong("mappingrelation"));
        assertEquals(0L, rows.get(3).getLong("mappingrelation"));
        assertEquals(79L, rows.get(5).getLong("mappingrelation"));
        assertEquals("1", rows.get(6).getString("tips"));

        // 成员步骤：自定义维度的成员由维度映射得到接收维度；X77 对上 N03
        FormRuntime.itemClick(view, "toolbarap", "barnext");
        FormRuntime.itemClick(view, "toolbarap", "barnext");
        FormView members = (FormView) FormRuntime.child(view, "eb_receive_member");
        assertEquals("Product", members.getModel().getValue("receivedimnumber", 3));
        // Grid row 2 is X77; it is set to the existing receiving member N03.
        FormRuntime.setValue(members, "receivenumber", "N03", 2);
        // Save runs before receive so the edited mapping is stored when receive runs.
        FormRuntime.itemClick(view, "toolbarap", "barsave");
        FormRuntime.itemClick(view, "toolbarap", "barreceive");
        assertTrue(view.getNotifications().contains("success: 接收成功。"), view.getNotifications() + " " + view.getMessages());

        // E09 was marked new, so receiving creates it under parent 77 with its received name.
        DynamicObject created = QueryServiceHelper.queryOne("epm_entitymembertree", "id, name, parent", new QFilter[]{new QFilter("number", "=", "E09")});
        assertEquals("New plant", created.getString("name"));
        assertEquals(77L, created.getLong("parent"));
        DynamicObject x77 = QueryServiceHelper.queryOne("eb_erp_mappingrelation", "entitynumber, targetid, targetbiznumber",
                new QFilter[]{new QFilter("originbizid", "=", 603L)});
        // The mapping for X77 (origin biz id 603) points at N03. Its entity number is the member
        // tree entity plus "_" plus the dimension number.
        assertEquals("epm_entitymembertree_Entity", x77.getString("entitynumber"));
        assertEquals("N03", x77.getString("targetbiznumber"));
        // The custom dimension Product gets a mapping relation of its own.
        assertTrue(QueryServiceHelper.exists("eb_erp_mappingrelation", new QFilter[]{new QFilter("entitynumber", "=", "epm_userdefinedmembertree_Product")}));
        // After a successful receive, notice 90 has status "2".
        assertEquals("2", BusinessDataServiceHelper.loadSingle(90L, "epbs_mc_scheme_notice").getString("status"));

        // A second receive on the same notice is refused with a tip.
        FormRuntime.itemClick(view, "toolbarap", "barreceive");
        assertTrue(view.getNotifications().contains("tip: 通知已接收，不能再次接收。"), view.getNotifications().toString());

        // 上报范围只能选受 ERP 管控的成员：接收的成员可选，E05 不可选
        FormShowParameter range = new FormShowParameter();
        range.setFormId("eb_erpdatareportrange");
        range.setCustomParam("schemeId", 88L);
        // Scheme 88 is a separate seeded scheme; its entity F7 leaves only E05 disabled once the
        // received members exist.
        FormView picker = (FormView) FormRuntime.open(range);
        FormRuntime.click(picker, "entity");
        MemberF7Parameter f8 = picker.getShownForms().get(0).getCustomParam("f7Param");
        assertEquals(Set.of("E05"), f8.getDisableNumbers());
    }
}
