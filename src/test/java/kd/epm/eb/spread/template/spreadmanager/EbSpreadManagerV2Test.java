/*
 * Builds a template model in code and lays it out with the dynamic spread manager to check the
 * sheet's lines and locks. The model has one row partition over all Entity members and one column
 * partition over A1 alone. setUp gives every test the same model, and build applies the hidden
 * settings and lays out a one-sheet book. The lock check then runs the read-only controller on a
 * context over that same manager and model.
 */
package kd.epm.eb.spread.template.spreadmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.store.EntityStore;
import kd.bos.launcher.FormRuntime;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ReadOnlyRowColCellLockController;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateModel;
import kd.epm.eb.spread.template.arearangedim.AreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerV2;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The designer's sheet: rows and columns expanded from the partitions, hidden settings leave lines out,
 * read-only settings lock the value cells of their lines.
 */
class EbSpreadManagerV2Test {

    private TemplateModel model;

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        // The cache seed supplies the Entity members and names that the ALL scope expands to.
        EntityStore.loadSeedResource("cache/model.json");
        model = new TemplateModel();
        model.setModelId(10L);
        BgTemplate base = new BgTemplate();
        base.setNumber("T1");
        model.setTemplateBaseInfo(base);
        model.setDimensionView(new HashMap<>());
        DefaultDimension entity = new DefaultDimension(20L, "组织", "Entity", 1);
        DefaultDimension account = new DefaultDimension(21L, "科目", "Account", 2);
        AreaRangeEntry area = new AreaRangeEntry();
        area.addRowdimension(entity);
        area.addColdimension(account);
        model.setAreaRangeEntry(area);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        // With ALL, the member Entity and its members all become rows, while ONLY keeps A1 alone
        // in the column.
        partitions.setRowPartition(List.of(partition("rowpart1", entity, "Entity", RangeEnum.ALL.getIndex())));
        partitions.setColPartition(List.of(partition("colpart1", account, "A1", RangeEnum.ONLY.getIndex())));
        model.setPartitionSetting(partitions);
    }

    private static RowColPartition partition(String number, DefaultDimension dim, String member, int scope) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dim);
        // The member has no id and is given by number only, with the number reused as its name.
        entry.addOneMember(new DefaultDimMember(null, member, member, scope));
        RowColPartition partition = new RowColPartition();
        partition.setRowColNumber(number);
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    private EbSpreadManagerV2 build(Map<String, List<Map<String, Set<String>>>> hidden) {
        EbSpreadManagerV2 manager = new EbSpreadManagerV2();
        // One sheet for template T1, matching the number set on the base info.
        manager.setEbook(new EBook(new String[]{"T1"}));
        manager.setHiddenSettingMap(hidden);
        manager.buildReportManager(model);
        return manager;
    }

    @Test
    void hiddenLinesLeftOutAndReadOnlyLinesLocked() {
        // Hiding E11 in rowpart1 removes its line, so rows 1 to 3 are Entity, E1 and E2, and row 4
        // stays empty.
        EbSpreadManagerV2 manager = build(Map.of("rowpart1", List.of(Map.of("Entity", Set.of("E11")))));
        ISheet sheet = manager.getEbook().getSheet(0);
        // Row 0 and column 0 hold headers, so values start at row 1, column 1.
        assertEquals(1, sheet.getValueAreaRowStart());
        assertEquals(1, sheet.getValueAreaColStart());
        assertEquals(List.of("Entity", "E1", "E2"), List.of(1, 2, 3).stream()
                .map(row -> sheet.getECell(row, 0).getUserObject("number")).collect(Collectors.toList()));
        // Column 0 shows the member name, so row 2 (E1) reads 公司1.
        assertEquals("公司1", sheet.getValue(2, 0));
        assertEquals("A1", manager.getColpartitionDimMemsByCol(1).get("Account").getDimMemberNumber());
        // The column's partition is reported as c0, not as the partition number colpart1.
        assertEquals("c0", manager.getColpartitionDimMemsByCol(1).get("Account").getPartition());
        // Row 4 has no partition members, since E11's line was left out.
        assertNull(manager.getRowpartitionDimMemsByRow(4));
        // The members recorded for Entity leave out the hidden E11 as well.
        assertEquals(Set.of("Entity", "E1", "E2"), manager.getAlldimensionWithMembers().get("Entity"));

        SpreadLockContext context = new SpreadLockContext(manager, model);
        // E2 is marked read-only, and its line is row 3.
        context.setRowColReadOnlySettingMap(Map.of("rowpart1", List.of(Map.of("Entity", Set.of("E2")))));
        sheet.getECell(3, 1);
        new ReadOnlyRowColCellLockController().control(context);
        List<ECell> locked = context.getLockCells();
        // Only the value cell of E2's row in the A1 column is locked; the header cell in column 0
        // is not.
        assertEquals(1, locked.size());
        assertEquals(3, locked.get(0).getRow());
        assertEquals(1, locked.get(0).getCol());
    }
}
