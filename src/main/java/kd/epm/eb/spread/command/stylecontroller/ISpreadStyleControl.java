package kd.epm.eb.spread.command.stylecontroller;

import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;

/**
 * 表格样式的控制器：在上下文中记下区域样式
 */
public interface ISpreadStyleControl extends ISpreadLockControl {
}
