/*
 * A Member read from a view; it adds no fields or behavior.
 */
package kd.epm.eb.common.cache.impl;

/**
 * 视图中的成员（eb_viewmember）：id 为所引用成员的 id，另有视图成员 id 与所在视图。
 */
public class ViewMember extends Member {

    private static final long serialVersionUID = 1L;

    public ViewMember() {
    }
}
