// Stand-in for the host platform's column of a filter container: the field it filters on.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;
    private final FilterContext context = new FilterContext();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public FilterContext getContext() {
        return context;
    }
}
