/*
 * Checks the row read-only member-setting dialog as it is opened from the template designer.
 * openFromDesigner fills the designer's page cache with a serialized template model, the row part
 * keys and one saved read-only setting. It then shows the setting form as a child, passing the
 * dimensions and members of each row part. The test checks that the saved setting shows as the
 * first entry row, and that OK refuses a row with no members. After a member is picked through the
 * member F7, the returned base64 list holds both settings.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.enums.template.MemberSettingTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateModel;

/**
 * The row read-only/hidden settings of template 401, whose row group 费用行 (rowpart1) holds Entity and Account and
 * already makes the row of member E01 read-only.
 */
class DynamicTemplateMemberSettingPluginTest {

    @BeforeEach
    void setUp() {
        // The runtime is reset before the seed is loaded, so every test opens its forms on a fresh
        // runtime.
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/model.json");
    }

    /**
     * The last two constructor arguments are the same for every member these tests build.
     */
    private static MemberCondition member(String number, String name) {
        return new MemberCondition(number, name, "10", null);
    }

    private static IFormView openFromDesigner() {
        TemplateModel model = new TemplateModel();
        BgTemplate info = new BgTemplate();
        info.setId(401L);
        model.setTemplateBaseInfo(info);
        model.setModelId(10L);
        // The saved setting limits the read-only row of rowpart1 to Entity member E01, and the
        // dialog shows it as entry row 0.
        TemplateRowColReadOnlySettingPojo saved = new TemplateRowColReadOnlySettingPojo();
        saved.setPartNumber("rowpart1");
        saved.setIsRow(true);
        saved.setSettingType(MemberSettingTypeEnum.READONLY);
        Map<String, List<MemberCondition>> savedInfo = new LinkedHashMap<>();
        // The ArrayList copy gives a modifiable list, which Collections.singletonList does not.
        savedInfo.put("Entity", new ArrayList<>(Collections.singletonList(member("E01", "华东公司"))));
        saved.setReadOnlyInfoMap(savedInfo);

        FormShowParameter designerParam = new FormShowParameter();
        designerParam.setFormId("eb_dynamictemplate2");
        FormView designer = new FormView();
        designer.initialize(designerParam);
        // The dialog is shown as a child of this designer view, so its inputs are put in the
        // designer's page cache before showForm.
        designer.getPageCache().put("TemplateModel", SerializationUtils.toJsonString(model));
        designer.getPageCache().put("all_row_part_keys", "[\"rowpart1\"]");
        designer.getPageCache().put("member_setting_map",
                SerializationUtils.serializeToBase64(new ArrayList<>(Collections.singletonList(saved))));

        // LinkedHashMap keeps Entity ahead of Account, which is why Entity fills column dim0 and
        // Account fills dim1 in the assertions below.
        Map<String, List<MemberCondition>> partDims = new LinkedHashMap<>();
        partDims.put("Entity", new ArrayList<>(Arrays.asList(member("E01", "华东公司"), member("E02", "华南公司"))));
        partDims.put("Account", new ArrayList<>(Collections.singletonList(member("A01", "收入"))));
        Map<String, Map<String, List<MemberCondition>>> partDimMemMap = new LinkedHashMap<>();
        partDimMemMap.put("rowpart1", partDims);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_dynamictemplatemembersetting");
        param.setCustomParam("isRow", true);
        // The cast is needed because Map does not extend Serializable, although the LinkedHashMap
        // does.
        param.setCustomParam("partDimMemMap", SerializationUtils.serializeToBase64((java.io.Serializable) partDimMemMap));
        designer.showForm(param);
        return FormRuntime.child(designer, "eb_dynamictemplatemembersetting");
    }

    @SuppressWarnings("unchecked")
    @Test
    void addsARowOfChosenMembersAndReturnsAllSettings() {
        IFormView view = openFromDesigner();
        // The saved E01 setting is the only row at first, and dim2 is hidden because rowpart1 has
        // just two dimensions.
        assertEquals(1, view.getModel().getEntryRowCount("entity"));
        assertEquals("华东公司", view.getModel().getValue("dim0", 0));
        assertFalse(((FormView) view).isVisible("dim2"));

        // The added second row has no members, so OK is refused with a message that names group
        // 费用行 and the row counted from 1.
        FormRuntime.click(view, "labeladdrow");
        FormRuntime.click(view, "btnok");
        assertTrue(((FormView) view).getNotifications().get(0).contains("费用行，第2行请选择维度成员"));

        // Selecting entry index 1 (the added row) and clicking dim1 opens the member F7 for
        // Account, and closing it with list row 9001 fills the cell.
        FormRuntime.rowClick(view, "entity", 1);
        FormRuntime.click(view, "dim1");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(9001L);
        row.getDataMap().put("number", "A01");
        row.getDataMap().put("name", "收入");
        picked.add(row);
        FormRuntime.closeChild(view, "member_f7", picked);
        assertEquals("收入", view.getModel().getValue("dim1", 1));

        // OK now succeeds: the saved setting comes back first, and the new one follows with seq 1,
        // the picked row's id 9001 and template 401 from the designer's model.
        FormRuntime.click(view, "btnok");
        List<TemplateRowColReadOnlySettingPojo> result = (List<TemplateRowColReadOnlySettingPojo>)
                SerializationUtils.deSerializeFromBase64((String) ((FormView) view).getReturnData());
        assertEquals(2, result.size());
        MemberCondition chosen = result.get(1).getReadOnlyInfoMap().get("Account").get(0);
        assertEquals("A01", chosen.getNumber());
        assertEquals(9001L, chosen.getId());
        assertEquals(1, result.get(1).getSeq());
        assertEquals(401L, result.get(1).getTemplateId());
    }
}
