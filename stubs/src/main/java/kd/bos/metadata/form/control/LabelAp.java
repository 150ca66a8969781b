// SKELETON
package kd.bos.metadata.form.control;
public class LabelAp extends kd.bos.metadata.form.ControlAp { }
