/*
 * Moves the selection of a tab control on the view to its first, previous, next or last page and
 * reports which page became active. All public methods pass into select with a step: MIN_VALUE and
 * MAX_VALUE are sentinels for first and last, and -1 or 1 moves one page. The result holds the new
 * page key and display text, or is null when nothing changed.
 */
package kd.epm.eb.formplugin.workbench.helper.tab;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.task.multi.TabInfo;

/**
 * 报表页的页签切换：报表页签（reporttabap）与模板分类页签（templatecatetabap）的首、前、后、末
 */
public class TabManagerHelper {

    public static final String REPORT_TAB = "reporttabap";
    public static final String TEMPLATE_CATE_TAB = "templatecatetabap";

    private TabManagerHelper() {
    }

    public static TabInfo selectFirstReportTab(IFormView view) {
        return select(view, REPORT_TAB, Integer.MIN_VALUE);
    }

    public static TabInfo selectPreviousReportTab(IFormView view) {
        return select(view, REPORT_TAB, -1);
    }

    public static TabInfo selectNextReportTab(IFormView view) {
        return select(view, REPORT_TAB, 1);
    }

    public static TabInfo selectLastReportTab(IFormView view) {
        return select(view, REPORT_TAB, Integer.MAX_VALUE);
    }

    public static TabInfo selectFirstTemplateCateTab(IFormView view) {
        return select(view, TEMPLATE_CATE_TAB, Integer.MIN_VALUE);
    }

    public static TabInfo selectPreviousTemplateCateTab(IFormView view) {
        return select(view, TEMPLATE_CATE_TAB, -1);
    }

    public static TabInfo selectNextTemplateCateTab(IFormView view) {
        return select(view, TEMPLATE_CATE_TAB, 1);
    }

    public static TabInfo selectLastTemplateCateTab(IFormView view) {
        return select(view, TEMPLATE_CATE_TAB, Integer.MAX_VALUE);
    }

    /**
     * 按步长移到相邻页签，或到首（MIN_VALUE）、末（MAX_VALUE）页签；已在边上或没有页签时为 null
     */
    private static TabInfo select(IFormView view, String tabKey, int step) {
        Control control = view.getControl(tabKey);
        if (!(control instanceof Tab) || ((Tab) control).getItems().isEmpty()) {
            return null;
        }
        Tab tab = (Tab) control;
        List<Control> pages = tab.getItems();
        // If the current tab key matches no page, current stays 0, so "previous" returns null and
        // "next" moves to the second page.
        int current = 0;
        // The loop does not stop at a match, so if keys repeat, the last matching page counts as
        // current.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getKey().equals(tab.getCurrentTab())) {
                current = i;
            }
        }
        // The sentinels are tested before the addition, so current + MIN_VALUE never overflows.
        // Example with 3 pages and current 1: step -1 gives 0, step 1 gives 2, and MAX_VALUE gives
        // 2.
        int target = step == Integer.MIN_VALUE ? 0 : step == Integer.MAX_VALUE ? pages.size() - 1 : current + step;
        // A target out of range or equal to the current page returns null and leaves the tab
        // untouched; on the last page, both next and last give null.
        if (target < 0 || target >= pages.size() || target == current) {
            return null;
        }
        Control page = pages.get(target);
        // The page is activated before the result is built, so the view switches even if no text
        // is found.
        tab.activeTab(page.getKey());
        TabInfo info = new TabInfo();
        info.setTabKey(page.getKey());
        // Only TabPage items carry text; for any other control the name stays null.
        LocaleString text = page instanceof TabPage ? ((TabPage) page).getText() : null;
        info.setTabName(text == null ? null : text.toString());
        return info;
    }
}
