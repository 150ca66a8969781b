// Stand-in for the host platform's model of a tree list: the query parameters of its tree.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

public class TreeListModel {
    private final Map<String, Object> queryParas = new HashMap<>();

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
