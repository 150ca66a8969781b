/*
 * Finds value cells whose row or column members match a read-only setting and adds them to the
 * context's lock cells, for later controllers to lock and style. Settings are keyed by partition,
 * and each is a list of dimension-to-member-number sets. A row or column matches when, for some
 * setting, every dimension that setting names has a member in its set.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 行列只读设置：行（列）的成员落在其分区（按分区编号）某条只读设置的每个维度之内时，锁定该行（列）的数值单元格
 */
public class ReadOnlyRowColCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        Map<String, List<Map<String, Set<String>>>> settings = context.getRowColReadOnlySettingMap();
        // With no settings there is nothing to lock, and the sheet is not scanned.
        if (settings == null || settings.isEmpty()) {
            return;
        }
        IEbSpreadManager manager = context.getSpreadManager();
        IPartitionSetting partitions = context.getTemplateModel().getPartitionSetting();
        ISheet sheet = context.getSheet();
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            Map<String, CellDimMember> rowMems = manager.getRowpartitionDimMemsByRow(row);
            // The row test runs once per row and is reused across all its columns. The column test
            // runs only when the row is not already read-only, because of short-circuit
            // evaluation.
            boolean rowLocked = isReadOnly(settings, rowMems, partitions.getRowPartition(), "r");
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                Map<String, CellDimMember> colMems = manager.getColpartitionDimMemsByCol(col);
                // A cell is never locked when its row or its column has no member map, even if the
                // other side matches.
                if (rowMems != null && colMems != null && (rowLocked || isReadOnly(settings, colMems, partitions.getColPartition(), "c"))) {
                    context.getLockCells().add(sheet.getECell(row, col));
                }
            }
        }
    }

    /** 单元格所属分区记为 prefix 加分区序号，只读设置按分区编号记 */
    private static boolean isReadOnly(Map<String, List<Map<String, Set<String>>>> settings, Map<String, CellDimMember> members,
                                      List<RowColPartition> partitions, String prefix) {
        if (members == null || members.isEmpty()) {
            return false;
        }
        // The partition is read from the first member only.
        String partition = members.values().iterator().next().getPartition();
        // The partition string is the prefix plus an index. For example, "r2" with prefix "r"
        // gives index 2 into the row partition list. A non-numeric suffix throws
        // NumberFormatException, and an index past the list's end throws
        // IndexOutOfBoundsException.
        String partNumber = partitions.get(Integer.parseInt(partition.substring(prefix.length()))).getRowColNumber();
        // When the partition has no number, the setting is looked up by the raw partition string
        // instead.
        List<Map<String, Set<String>>> partSettings = settings.get(partNumber == null ? partition : partNumber);
        // A setting with an empty map matches every row or column, because allMatch over no
        // entries is true.
        return partSettings != null && partSettings.stream().anyMatch(setting -> setting.entrySet().stream().allMatch(e ->
                members.get(e.getKey()) != null && e.getValue().contains(members.get(e.getKey()).getDimMemberNumber())));
    }
}
