// Stand-in for the host platform's check box field metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
