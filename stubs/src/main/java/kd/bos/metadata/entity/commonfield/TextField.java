// SKELETON
package kd.bos.metadata.entity.commonfield;
public class TextField extends kd.bos.metadata.entity.commonfield.Field { }
