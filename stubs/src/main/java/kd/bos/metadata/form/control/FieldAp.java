// SKELETON
package kd.bos.metadata.form.control;
public class FieldAp extends kd.bos.metadata.form.ControlAp { }
