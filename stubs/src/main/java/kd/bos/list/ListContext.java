// Stand-in for the host platform's context of a bill list: the entry entities it shows besides the head.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class ListContext {
    private final List<Object> entryEntityDtos = new ArrayList<>();

    public List<Object> getEntryEntityDtos() {
        return entryEntityDtos;
    }
}
