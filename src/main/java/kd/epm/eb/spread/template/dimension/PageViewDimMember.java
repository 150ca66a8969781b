/*
 * Immutable holder of the current member number of a page or viewpoint dimension; EbSpreadManager
 * keys these by dimension.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * 页面维上当前选中的成员
 */
public class PageViewDimMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;

    public PageViewDimMember(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
