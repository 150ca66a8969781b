// Stand-in for the host platform's style of a report row or of one of its cells (no member is called here).
package kd.bos.entity;

public class RowCellStyle {
}
