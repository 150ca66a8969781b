// Stand-in for the host platform's base-data column of a filter scheme.
package kd.bos.filter;

public class SchemeBaseDataFilterColumn extends CommonFilterColumn {
    public SchemeBaseDataFilterColumn() {
    }

    public SchemeBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
