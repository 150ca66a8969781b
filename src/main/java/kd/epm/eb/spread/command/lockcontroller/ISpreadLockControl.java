/*
 * One-method contract: an implementation records locks or styles in the given context.
 */
package kd.epm.eb.spread.command.lockcontroller;

/**
 * 表格单元格的锁定（或样式）控制器：在上下文中记下要锁定的单元格或区域样式
 */
public interface ISpreadLockControl {

    void control(SpreadLockContext context);
}
