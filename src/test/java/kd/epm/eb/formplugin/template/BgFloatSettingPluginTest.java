/*
 * Drives the float settings dialog of area A4:C10. The template model JSON is passed in, and the
 * dialog lists each float partition as a row with its range, type and dimension members. Toolbar
 * actions add detail or total partitions below the last one, and delete or move rows. A row keeps
 * its range when it moves, and a size edit rewrites the end of that row's range. On confirm the
 * dialog checks ranges, overlaps, row counts and member mixes. It then returns a Base64-serialized
 * map with the new area setting, where float cells are written into the area sheet by offset from
 * the area's corner.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The float settings of the area A4:C10 of a fixed template, whose rows carry Entity and Account: one detail
 * partition A6:B7 floats the members under 公司1 with the account 收入 fixed.
 */
class BgFloatSettingPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        // Seeds the model, members and variables that the template JSON refers to.
        EntityStore.loadSeedResource("template/float.json");
    }

    private static IFormView open() throws IOException {
        return open("template/floatarea.json");
    }

    /**
     * A designer page is opened first so that the dialog has a parent page. The template JSON is
     * read whole as UTF-8 into a custom parameter.
     */
    private static IFormView open(String templateModel) throws IOException {
        IFormView designer = FormRuntime.open("bgm_exportbyorg");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_floatsetting");
        param.setParentPageId(designer.getPageId());
        param.setCustomParam("area", "A4:C10");
        try (InputStream in = BgFloatSettingPluginTest.class.getClassLoader().getResourceAsStream(templateModel)) {
            param.setCustomParam("TemplateModel", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return FormRuntime.open(param);
    }

    @SuppressWarnings("unchecked")
    @Test
    void confirmWritesThePartitionIntoTheAreaSheet() throws IOException {
        IFormView view = open();
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        // The seeded partition spans rows 6 to 7 of columns A and B.
        assertEquals("A6:B7", view.getModel().getValue("floatrange", 0));
        assertEquals("浮动成员：公司1成员及所有明细下级", view.getModel().getValue("dim0", 0));
        assertEquals("固定成员：收入", view.getModel().getValue("dim1", 0));

        FormRuntime.click(view, "btn_confirm");

        // Return data is a Base64 string holding a map, not the map itself.
        Map<String, Object> back = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) ((FormView) view).getReturnData());
        IMultiAreaSetting area = (IMultiAreaSetting) back.get("newAreaSet");
        FloatInfo floatInfo = area.getFloatInfos().get(0);
        // Offsets count from A4: row 6 - 4 = 2, row 7 - 4 = 3, and column B is 1 past A.
        assertEquals(2, floatInfo.getRow_offset());
        assertEquals(3, floatInfo.getRowEnd_offset());
        assertEquals(1, floatInfo.getColEnd_offset());
        assertTrue(floatInfo.getPartition().getRowColDimensionEntries().get(0).isFloat());
        // Area sheet rows 2 and 3 are the float rows. Column 0 holds the floating entity and
        // column 1 the fixed account A1 named 收入.
        for (int row = 2; row <= 3; row++) {
            assertTrue(area.getAreaSheet().getECell(row, 0).isFloatCell());
            ECell account = area.getAreaSheet().getECell(row, 1);
            assertEquals("A1", account.getValue());
            assertEquals("收入", account.getUserObject("name"));
        }
        // The area range from the request is returned, so the caller can find the area it
        // replaces.
        assertEquals("A4:C10", back.get("oldAreaRange"));
    }

    @Test
    void newPartitionIsProposedBelowTheLastAndRefusedWithoutAFloatMember() throws IOException {
        IFormView view = open();
        // Choosing the partition kind on the toolbar sets what the following newentry creates;
        // "addfloatpartition" gives a detail row.
        FormRuntime.itemClick(view, "toolbaraprowpartion", "addfloatpartition");
        FormRuntime.invokeOperation(view, "newentry");
        // The new row starts on row 8, directly below the last partition, which ends on row 7, and
        // is one row high.
        assertEquals("A8:B8", view.getModel().getValue("floatrange", 1));
        assertEquals("0", view.getModel().getValue("rangetype", 1));

        FormRuntime.click(view, "btn_confirm");
        // A detail partition one row high is refused, and nothing is returned.
        assertEquals(List.of("tip: 第2行浮动类型为明细区域，浮动行数设置应大于1行。"), ((FormView) view).getNotifications());
        assertNull(((FormView) view).getReturnData());
    }

    @Test
    void aRangeSetsTheSizeOfItsOwnRowAndASizeItsRange() throws IOException {
        IFormView view = open();
        FormRuntime.itemClick(view, "toolbaraprowpartion", "addfloatpartition");
        FormRuntime.invokeOperation(view, "newentry");
        FormRuntime.setValue(view, "floatrange", "A8:B10", 1);
        // Size 3 is derived from the range as 10 - 8 + 1. It is written on the row itself, while
        // the header floatsize stays empty.
        assertEquals("3", view.getModel().getValue("floatsize", 1));
        assertEquals(2, view.getModel().getEntryRowEntity("entryentity", 1).getInt("seq"));
        assertNull(view.getModel().getDataEntity().get("floatsize"));

        // a size set later, on the plug-in of its own request, moves the end of the range
        FormRuntime.setValue(view, "floatsize", 6L, 0);
        // Size 6 from start row 6 gives end row 6 + 6 - 1 = 11.
        assertEquals("A6:B11", view.getModel().getValue("floatrange", 0));
    }

    @Test
    void rowsDeletedAndMovedFromTheToolbarKeepTheirRangesAndASizeSetsTheRangeOfTheRowAsItNowStands() throws IOException {
        // After row 0 is deleted and the old row 2 moves up, the row now at index 0 still starts
        // on row 9. Size 1 then ends its range on row 9, and the other row keeps A7:B8.
        IFormView view = open("template/floatrows.json");
        FormRuntime.selectRows(view, "entryentity", 0);
        FormRuntime.invokeOperation(view, "deleteentry");
        FormRuntime.selectRows(view, "entryentity", 1);
        FormRuntime.invokeOperation(view, "moveentryup");
        FormRuntime.setValue(view, "floatsize", 1L, 0);

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("A9:B9", view.getModel().getValue("floatrange", 0));
        assertEquals("A7:B8", view.getModel().getValue("floatrange", 1));
    }

    @Test
    void floatRangeOutsideTheAreaOrOverlappingIsRefused() throws IOException {
        // Row 11 lies past row 10 of A4:C10, so the first confirm is refused.
        IFormView view = open();
        FormRuntime.setValue(view, "floatrange", "A9:B11", 0);
        FormRuntime.click(view, "btn_confirm");
        FormRuntime.setValue(view, "floatrange", "A6:B7", 0);
        FormRuntime.itemClick(view, "toolbaraprowpartion", "addfloatpartition");
        FormRuntime.invokeOperation(view, "newentry");
        // A6:B7 and A7:B8 share row 7, so the second confirm is refused for overlap.
        FormRuntime.setValue(view, "floatrange", "A7:B8", 1);
        FormRuntime.click(view, "btn_confirm");
        assertEquals(List.of("tip: 请输入A4:C10内的有效区域。", "tip: 浮动区域A6:B7与A7:B8存在重叠的区域。"), ((FormView) view).getNotifications());
    }

    /**
     * Simulates a member pick: the row is selected and the dimension button pressed, then the
     * selector closes with the picked member. Dimension 0 returns through floatEntitySelect and
     * the others through memberselect.
     */
    private static void pick(IFormView view, int row, int dim, boolean isFloat, DefaultDimMember member) {
        FormRuntime.rowClick(view, "entryentity", row);
        FormRuntime.click(view, "dim" + dim);
        RowColDimMember picked = new RowColDimMember();
        picked.setFloat(isFloat);
        picked.setMembers(new java.util.ArrayList<IDimensionMember>(List.of(member)));
        FormRuntime.closeChild(view, dim == 0 ? "floatEntitySelect" : "memberselect", picked);
    }

    @SuppressWarnings("unchecked")
    @Test
    void totalPartitionPickedInTheSelectorMovesWithItsRow() throws IOException {
        IFormView view = open();
        FormRuntime.itemClick(view, "toolbaraprowpartion", "addtotalpartition");
        FormRuntime.invokeOperation(view, "newentry");
        // A partition added after "addtotalpartition" gets range type "1".
        assertEquals("1", view.getModel().getValue("rangetype", 1));
        pick(view, 1, 0, true, new DefaultDimMember(null, "当前成员", "@SYS_CUR", 10, false, false, "4"));
        pick(view, 1, 1, false, new DefaultDimMember(null, null, "A1", 10, true, false, "1"));
        FormRuntime.click(view, "btn_confirm");
        // A system variable on one dimension together with a member on another is refused on
        // confirm.
        assertEquals(List.of("tip: 同一数据区域系统变量与成员或自定义变量不能同时存在。"), ((FormView) view).getNotifications());

        // Replacing the variable with E1 clears the conflict, and the cell shows the member's
        // name.
        pick(view, 1, 0, true, new DefaultDimMember(null, null, "E1", 10, false, false, "1"));
        assertEquals("浮动成员：公司1", view.getModel().getValue("dim0", 1));
        // the total row's sort rules and title format can each be reset twice
        for (String field : List.of("totalrowsortrule", "totalrowsortrule", "rowformat", "rowformat")) {
            FormRuntime.rowClick(view, "entryentity", 1);
            FormRuntime.click(view, field);
            FormRuntime.closeChild(view, field.equals("rowformat") ? "totalrowformat_callback" : "totalrowsortrule_callback", "reset");
        }
        // A reset leaves the sort rule empty, even when it is reset twice.
        assertEquals("", view.getModel().getValue("totalrowsortrule", 1));
        // the top row can't move up, nor row 1 pass row 0 that stays, nor the bottom row move down: rows and members stay
        FormRuntime.selectRows(view, "entryentity", 0);
        FormRuntime.invokeOperation(view, "moveentryup");
        FormRuntime.selectRows(view, "entryentity", 0, 1);
        FormRuntime.invokeOperation(view, "moveentryup");
        FormRuntime.selectRows(view, "entryentity", 1);
        FormRuntime.invokeOperation(view, "moveentrydown");
        // The refused moves leave the total partition at index 1.
        assertEquals("1", view.getModel().getValue("rangetype", 1));
        // Row 1 is still selected from the move down, so this move up puts the total partition at
        // index 0.
        FormRuntime.invokeOperation(view, "moveentryup");
        FormRuntime.click(view, "btn_confirm");

        Map<String, Object> back = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) ((FormView) view).getReturnData());
        List<FloatInfo> floatInfos = ((IMultiAreaSetting) back.get("newAreaSet")).getFloatInfos();
        // The moved total partition keeps the range proposed on row 8: 8 - 4 gives offset 4.
        assertEquals(1, floatInfos.get(0).getRangeType());
        assertEquals(4, floatInfos.get(0).getRow_offset());
        assertEquals("E1", floatInfos.get(0).getPartition().getRowColDimensionEntries().get(0).getMembers().get(0).getNumber());
        // The detail partition, now second, keeps its offset 2 and the member scope it was seeded
        // with.
        assertEquals(0, floatInfos.get(1).getRangeType());
        assertEquals(2, floatInfos.get(1).getRow_offset());
        assertEquals(100, floatInfos.get(1).getPartition().getRowColDimensionEntries().get(0).getMembers().get(0).getScope());
    }
}
