// Stand-in for the host platform's split container: which panels are hidden.
package kd.bos.form.control;

import java.util.EnumSet;
import java.util.Set;

public class SplitContainer extends Control {
    private final Set<SplitDirection> hidden = EnumSet.noneOf(SplitDirection.class);

    public void hidePanel(SplitDirection direction, boolean hide) {
        if (hide) {
            hidden.add(direction);
        } else {
            hidden.remove(direction);
        }
    }

    public boolean isHidden(SplitDirection direction) {
        return hidden.contains(direction);
    }
}
