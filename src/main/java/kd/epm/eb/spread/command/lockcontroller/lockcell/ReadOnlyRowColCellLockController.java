package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 行列只读设置：行（列）的成员落在其分区某条只读设置的每个维度之内时，锁定该行（列）的数值单元格
 */
public class ReadOnlyRowColCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        Map<String, List<Map<String, Set<String>>>> settings = context.getRowColReadOnlySettingMap();
        if (settings == null || settings.isEmpty()) {
            return;
        }
        IEbSpreadManager manager = context.getSpreadManager();
        ISheet sheet = context.getSheet();
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            Map<String, CellDimMember> rowMems = manager.getRowpartitionDimMemsByRow(row);
            boolean rowLocked = isReadOnly(settings, rowMems);
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                Map<String, CellDimMember> colMems = manager.getColpartitionDimMemsByCol(col);
                if (rowMems != null && colMems != null && (rowLocked || isReadOnly(settings, colMems))) {
                    context.getLockCells().add(sheet.getECell(row, col));
                }
            }
        }
    }

    private static boolean isReadOnly(Map<String, List<Map<String, Set<String>>>> settings, Map<String, CellDimMember> members) {
        if (members == null || members.isEmpty()) {
            return false;
        }
        List<Map<String, Set<String>>> partSettings = settings.get(members.values().iterator().next().getPartition());
        return partSettings != null && partSettings.stream().anyMatch(setting -> setting.entrySet().stream().allMatch(e ->
                members.get(e.getKey()) != null && e.getValue().contains(members.get(e.getKey()).getDimMemberNumber())));
    }
}
