// Stand-in for the host platform's description of a list column that shows a base-data field.
package kd.bos.entity.list.column;

public class BaseDataColumnDesc extends ColumnDesc {
    public BaseDataColumnDesc(String key) {
        super(key);
    }
}
