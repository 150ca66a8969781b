// Stand-in for the host platform's conditional style rule of report cells (no member is called here).
package kd.bos.report.events;

public class CellStyleRule {
}
