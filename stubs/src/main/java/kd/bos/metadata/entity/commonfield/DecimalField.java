// Stand-in for the host platform's decimal field metadata.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
}
