// Stand-in for the host platform's tree entry grid: an entry grid whose rows fold under their parents.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expanded = new TreeSet<>();
    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void expand(int[] rows) {
        for (int row : rows) {
            expanded.add(row);
        }
    }

    public void expandOne(int row) {
        expanded.add(row);
    }

    public void expandOne(int[] rows) {
        expand(rows);
    }

    public void collapse(int[] rows) {
        for (int row : rows) {
            expanded.remove(row);
        }
    }

    public Set<Integer> getExpandedRows() {
        return expanded;
    }
}
