// SKELETON
package kd.bos.metadata.form.control;
public class ButtonAp extends kd.bos.metadata.form.ControlAp { }
