/*
 * Single-method callback for lists that can reload their contents on demand.
 */
package kd.epm.eb.spread.template.list;

/**
 * 可被刷新的列表
 */
public interface IRefreshList {

    void refresh();
}
