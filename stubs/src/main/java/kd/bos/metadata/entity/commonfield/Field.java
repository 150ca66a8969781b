// SKELETON
package kd.bos.metadata.entity.commonfield;
public class Field { }
