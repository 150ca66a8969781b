// Stand-in for the host platform's fuzzy search typed into a base-data field.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BasedataFuzzySearchEvent extends EventObject {
    private final String searchText;
    private List<Map<String, Object>> queryData = new ArrayList<>();

    public BasedataFuzzySearchEvent(Object source, String searchText) {
        super(source);
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    public List<Map<String, Object>> getQueryData() {
        return queryData;
    }

    public void setQueryData(List<Map<String, Object>> queryData) {
        this.queryData = queryData;
    }
}
