// SKELETON
package kd.bos.metadata.form;
public class Border { }
