// SKELETON
package kd.bos.metadata.entity.commonfield;
public class ComboField extends kd.bos.metadata.entity.commonfield.Field { }
